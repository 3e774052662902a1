/*
 * Scores how many signs of an emulated Android device are present. File and pipe probes, a kernel
 * driver table scan, telephony identifiers, Build properties and the network operator name each
 * contribute a count of matches. CheckEmuNum adds them into one number, with a ceiling of 18,
 * which callers compare against a threshold. Each check logs what it found and none changes any
 * state.
 */
package com.privirix.sdk.checkappenv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CheckAppEnv {
    private static String TAG = "CheckAppEnv";

    /**
     * Device paths whose mere existence adds one point each.
     */
    private static String[] known_pipes = { "/dev/socket/qemud", "/dev/qemu_pipe" };

    /**
     * Names searched for as substrings of the kernel tty driver table.
     */
    private static String[] known_qemu_drivers = { "goldfish" };

    /**
     * Library, trace and binary paths whose existence adds one point each.
     */
    private static String[] known_files = { "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props" };

    /**
     * Line numbers compared case-insensitively against the SIM's reported number.
     */
    private static String[] known_numbers = { "15555215554", "15555215556", "15555215558", "15555215560", "15555215562",
            "15555215564", "15555215566", "15555215568","15555215570", "15555215572", "15555215574", "15555215576",
            "15555215578", "15555215580", "15555215582", "15555215584" };

    /**
     * Compared case-insensitively against TelephonyManager's device id.
     */
    private static String[] known_device_ids = { "000000000000000" };

    /**
     * Compared case-insensitively against the subscriber id.
     */
    private static String[] known_imsi_ids = { "310260000000000" };





    /**
     * Returns 0 to 2, one for each known pipe path that exists.
     */
    private static int CheckPipes() {
        int result = 0;

        for ( int i = 0; i < known_pipes.length; i++ ) {
            String pipes = known_pipes[i];
            File qemu_socket = new File( pipes );

            if ( qemu_socket.exists() ) {
                Log.v(TAG, "Result:Find Pipes" + pipes );

                result++;
            }
        }



        return result;
    }




    /**
     * Absent or unreadable table gives 0; each driver name counts once however often it appears.
     */
    private static int CheckQEmuDriverFile() {
        int result = 0;

        File driver_file = new File( "/proc/tty/drivers" );

        if ( driver_file.exists() && driver_file.canRead() ) {
            // Buffer size comes from File.length, and a read error is only printed, so whatever
            // bytes were read are still searched.
            byte[] data = new byte[(int) driver_file.length()];

            try {
                InputStream inStream = new FileInputStream( driver_file );
                inStream.read( data );
                inStream.close();
            } catch ( FileNotFoundException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            }

            String driver_data = new String( data );

            for ( int i = 0; i < known_qemu_drivers.length; i++ ) {
                if ( driver_data.indexOf( known_qemu_drivers[i] ) != -1 ) {
                    Log.v(TAG, "Result: Find Driver File " + known_qemu_drivers[i] );

                    result++;
                }
            }
        }

        return result;
    }




    /**
     * Returns 0 to 3, one per existing known file.
     */
    private static int CheckEmulatorFiles() {
        int result = 0;

        for ( int i = 0; i < known_files.length; i++ ) {
            String file_name = known_files[i];

            File qemu_file = new File( file_name );

            if ( qemu_file.exists() ) {
                Log.v(TAG, "Result: Emulator Files " + file_name );

                result++;
            }
        }

        return result;
    }




    /**
     * Returns 1 on a listed number, else 0; a null line number never matches because
     * equalsIgnoreCase(null) is false. Reading it needs the phone-state permission.
     */
    public static int CheckPhoneNumber(Context context) {
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String mPhNumber = tManager.getLine1Number();
        for ( String number : known_numbers ) {
            if ( number.equalsIgnoreCase(mPhNumber)) {
                Log.v("Result:","Find PhoneNumber!" );

                return 1;
            }
        }
        Log.v("Result:","Not Find PhoneNumber!this is "+mPhNumber);

        return 0;
    }




    /**
     * Returns 1 or 0 as above; a null device id yields 0.
     */
    public static int CheckDeviceIDS(Context context) {
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceids = tManager.getDeviceId();

        for ( String known_deviceid : known_device_ids ) {
            if ( known_deviceid.equalsIgnoreCase(deviceids)) {
                Log.v("Result:","Find ids: 000000000000000!" );

                return 1;
            }
        }
        Log.v("Result:","Not Find ids: 000000000000000!this device id is "+deviceids);

        return 0;
    }




    /**
     * Returns 1 or 0 as above; a null subscriber id yields 0.
     */
    public static int CheckImsiIDS(Context context) {
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tManager.getSubscriberId();

        for ( String known_imsi : known_imsi_ids ) {
            if ( known_imsi.equalsIgnoreCase(imsi)) {
                Log.v("Result:","Find imsi ids: 310260000000000!" );

                return 1;
            }
        }
        Log.v("Result:","Not Find imsi ids: 310260000000000!this imsi is "+imsi);

        return 0;
    }




    /**
     * Adds at most one point per Build field across eight fields, so 0 to 8; for example BRAND
     * "generic" plus TAGS "test-keys" and nothing else gives 2.
     */
    private static int CheckEmulatorBuild(Context context) {
        int result = 0;

        String BOARD = Build.BOARD;
        Log.v(TAG, "Result: BOARD: " + BOARD );
        if ( BOARD.equalsIgnoreCase( "unknown" ) || BOARD.equalsIgnoreCase( "nox" ) || BOARD.equalsIgnoreCase( "iToolsAVM" ) || BOARD.equalsIgnoreCase( "" ) )

            result++;

        String BOOTLOADER = Build.BOOTLOADER;
        Log.v(TAG, "Result: BOOTLOADER: " + BOOTLOADER );
        if ( BOOTLOADER.equalsIgnoreCase( "unknown" ) || BOOTLOADER.equalsIgnoreCase( "nox" ) )

            result++;

        String BRAND = Build.BRAND;
        Log.v(TAG, "Result: BRAND: " + BRAND );
        if ( BRAND.equalsIgnoreCase( "generic" ) || BRAND.equalsIgnoreCase( "Android" ) )

            result++;

        String DEVICE = Build.DEVICE;
        Log.v(TAG, "Result: DEVICE: " + DEVICE );
        if ( DEVICE.equalsIgnoreCase( "generic" )
                || DEVICE.equalsIgnoreCase(  "Droid4X" )
                || DEVICE.equalsIgnoreCase( "iToolsAVM" )
                || DEVICE.equalsIgnoreCase(  "lgshouyou" )
                || DEVICE.equalsIgnoreCase(  "nox" ) ) {

            result++;
        }

        String HARDWARE = Build.HARDWARE;
        Log.v(TAG, "Result: HARDWARE: " + HARDWARE );
        if ( HARDWARE.equalsIgnoreCase( "unknown" )
                || HARDWARE.equalsIgnoreCase( "goldfish" )
                || HARDWARE.equalsIgnoreCase( "vbox86" )
                || HARDWARE.equalsIgnoreCase( "nox" ) ) {

            result++;
        }

        String MODEL = Build.MODEL;
        Log.v(TAG, "Result: MODEL: " + MODEL );
        if ( MODEL.equalsIgnoreCase( "sdk" )
                || MODEL.equalsIgnoreCase(  "google_sdk" )
                || MODEL.equalsIgnoreCase( "Droid4X-WIN" )
                || MODEL.equalsIgnoreCase( "Droid4X" )
                || MODEL.equalsIgnoreCase( "iToolsAVM" )
                || MODEL.equalsIgnoreCase(  "lgshouyou" )
                || MODEL.equalsIgnoreCase(  "NoxW" ) ) {

            result++;
        }

        String PRODUCT = Build.PRODUCT;
        Log.v(TAG, "Result: PRODUCT: " + PRODUCT );
        if ( PRODUCT.equalsIgnoreCase( "sdk" )
                || PRODUCT.equalsIgnoreCase(  "nox" )
                || PRODUCT.equalsIgnoreCase(  "iToolsAVM" )
                || PRODUCT.equalsIgnoreCase(  "lgshouyou" )
                || PRODUCT.equalsIgnoreCase(  "Droid4X" )) {

            result++;
        }

        String TAGS = Build.TAGS;
        Log.v(TAG, "Result: TAGS: " + TAGS );
        if ( TAGS.equalsIgnoreCase( "test-keys" ) )

            result++;

        return result;
    }




    /**
     * The lint warning is suppressed because toLowerCase uses the default locale; any casing of
     * "android" as operator name returns 1.
     */
    @SuppressLint("DefaultLocale")
    public static int CheckOperatorNameAndroid(Context context) {
        String operatorName = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if (operatorName.toLowerCase().equals("android"))
        {
            Log.v("Result:","Find Emulator by OperatorName!" );

            return 1;
        }
        else {
            Log.v("Result:","Not Find Emulator by OperatorName!" );
            return 0;
        }
    }





    /**
     * Sums every check: 2+1+3+1+1+1+8+1 gives a ceiling of 18. A null context returns 0 without
     * running any check, including those that need no context.
     */
    public static int CheckEmuNum( Context context ) {
        if ( context != null ) {
            return CheckPipes() +
                    CheckQEmuDriverFile() +
                    CheckEmulatorFiles()+
                    CheckPhoneNumber(context)+
                    CheckDeviceIDS(context)+
                    CheckImsiIDS(context)+
                    CheckEmulatorBuild(context)+
                    CheckOperatorNameAndroid(context);
        }else {
            return 0;
        }
    }
}
