/*
 * Stand-in for the UC game SDK, a sign-in and billing service that no registry serves.
 */
package cn.uc.gamesdk;

public class UCFloatButtonCreateException extends Exception {
}
