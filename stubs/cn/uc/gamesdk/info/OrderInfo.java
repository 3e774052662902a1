/*
 * Stand-in for the UC game SDK, a sign-in and billing service that no registry serves.
 */
package cn.uc.gamesdk.info;

/** The order a payment made. */
public class OrderInfo {
}
