package com.brilenia.murlan.multipl.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.murlan.BaseActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers for simple dialogs, for Google Play services connection and activity errors, and for
 * deriving a player account id from the device account email.
 */
public class BaseGameUtils {


    private final static String MD5 = "MD5";
    private static final LocalLog log = new LocalLog(BaseGameUtils.class);
    /**
     * Shows an alert with the given message and an "OK" button.
     *
     * @param activity The Activity that is the parent of this alert.
     * @param message The message to display in the alert.
     */
    public static void showAlert(Activity activity, String message) {
    	// Reuses the yes/no popup but hides the cancel icon, so only OK remains, and OK just
    	// dismisses the dialog.
    	final Dialog alertDialog = Utilities.prepareYesNoPopup(activity, message);
		final ImageView koImage = alertDialog.findViewById(R.id.ko_image);
		final ImageView okImage = alertDialog.findViewById(R.id.ok_image);
		
		koImage.setVisibility(View.INVISIBLE);
		okImage.setVisibility(View.VISIBLE);
		
		okImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();

    }

    /**
     * Resolves a connection failure from {@code GoogleApiClient.OnConnectionFailedListener}.
     *
     * @param activity The Activity to use as the parent Activity for any resulting Dialogs or
     *                 startActivityForResult() calls.
     * @param client The {@code GoogleApiClient} on which {@code connect} was called.
     * @param result The {@code ConnectionResult} received by
     *                 {@code OnConnectionFailedListener.onConnectionFailed()}.
     * @param requestCode The request code to use when startActivityForResult() is called to resolve
     *                 the failure.
     * @param fallbackErrorMessage The string to show if there is no standard error dialog to show.
     * @return {@code true} if a resolution was started, {@code false} otherwise.
     */
    public static boolean resolveConnectionFailure(Activity activity,
                                                   GoogleApiClient client, ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {

        // Order of attempts: start the resolution intent first; if it cannot be sent, reconnect
        // and report false. With no resolution, show the standard error dialog, or else the
        // fallback message.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // Retries the connection when the resolution intent cannot be sent; the caller
                // still gets false.
                client.connect();
                return false;
            }
        }

        int errorCode = result.getErrorCode();
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
        if (errorDialog != null) {
            errorDialog.show();
        } else {
            showAlert(activity, fallbackErrorMessage);
        }

        return false;
    }

    /**
     * Every permission listed here must already be granted. getPrincipalAccount returns null
     * otherwise and does not request the permission.
     */
    static String[] principalAccountPermissions =  new String[] { Manifest.permission.GET_ACCOUNTS};

    private static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Public utility method to display a generic error dialog given the
     * request code and response code returned to onActivityResult.
     *
     * @param act The activity you are calling from.
     * @param requestCode The request code that was returned to onActivityResult.
     * @param responseCode The response code that was returned to onActivityResult.
     * @param errorMessageId The error message to display if we cannot obtain the
     *     error dialog from Google Play Services.
     */
    public static void showActivityResultError(Activity act, int requestCode,
                                                             int responseCode, int errorMessageId) {
        if (act == null) {
            log.error("*** No Activity. Can't show failure dialog!");
            return;
        }
        Dialog errorDialog = null;

        // Each listed response code maps to its own message string. Any other code falls back to
        // the Play services availability dialog.
        switch (responseCode) {
            case 10004:
                errorDialog = makeSimpleDialog(act, act.getString(R.string.app_misconfigured));
                break;
            case 10002:
                errorDialog = makeSimpleDialog(act, act.getString(R.string.sign_in_failed));
                break;
            case 10003:
                errorDialog = makeSimpleDialog(act, act.getString(R.string.license_failed));
                break;
            default:
                // No meaningful Activity response code, so generate default Google
                // Play services dialog
                final int servicesErrorCode = GooglePlayServicesUtil
                        .isGooglePlayServicesAvailable(act);
                errorDialog = GooglePlayServicesUtil.getErrorDialog(servicesErrorCode, act,
                        requestCode, null);

                if (errorDialog == null ) {

                    // No default Google Play Services dialog, so show generic alert
                    log.error("No standard error dialog available. Making fallback dialog.");
                    errorDialog = makeSimpleDialog(act, act.getString(errorMessageId));
                }
                break;
        }
        // Every branch assigns a dialog, and a null from Play services is replaced by the fallback
        // dialog.
        errorDialog.show();
    }


    /**
     * Checks that the given resources (the app id) are filled in.
     *
     * @return false, after showing the app_misconfigured dialog, when one of them is empty.
     */
    public static boolean verifySampleSetup(Activity activity, int... resIds) {
        for (int resId : resIds) {
            if (activity.getString(resId).isEmpty()) {
                makeSimpleDialog(activity, activity.getString(R.string.app_misconfigured)).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Create a simple dialog with a message and an "OK" button.
     *
     * @param act The parent Activity.
     * @param message The message to display in the dialog box.
     * @return The constructed Dialog.
     */
    public static Dialog makeSimpleDialog(Activity act,
                                                        String message) {
    	// Built but not shown; the caller decides when to show it.
    	final Dialog alertDialog = Utilities.prepareYesNoPopup(act, message);
		final ImageView koImage = alertDialog.findViewById(R.id.ko_image);
		final ImageView okImage = alertDialog.findViewById(R.id.ok_image);
		
		koImage.setVisibility(View.INVISIBLE);
		okImage.setVisibility(View.VISIBLE);
		
		okImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		}); 
		return alertDialog;
    }

    /**
     * Create a simple dialog with a message and an "OK" button. The title is not shown.
     *
     * @param act The parent Activity.
     * @param message The message to display in the dialog box.
     * @return The constructed Dialog.
     */
    public static Dialog makeSimpleDialog(Activity act,
                                                        String title, String message) {
    	final Dialog alertDialog = Utilities.prepareYesNoPopup(act, message);
		final ImageView koImage = alertDialog.findViewById(R.id.ko_image);
		final ImageView okImage = alertDialog.findViewById(R.id.ok_image);
		
		koImage.setVisibility(View.INVISIBLE);
		okImage.setVisibility(View.VISIBLE);
		
		okImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		return alertDialog;
    }

    /**
     * Lookup order: cached account hash, then cached email (hashed and cached), then device
     * accounts. Returns null when the permission is missing, no account is found, the account
     * picker was launched, or any exception occurs.
     */
    public static String getPrincipalAccount(Activity activity, LocalLog log){
    	final String logPrefix = BaseGameUtils.class.getName() + " [getPrincipalAccount] ";
		log.debug(logPrefix + "INIT");

    	String currentAccount=null;
		String email="";
		SharedPreferences sharedPref=null;
		try {
			List<String> permissionsRequested=new ArrayList<String>();
			for(String permission: principalAccountPermissions) {
				if (ContextCompat.checkSelfPermission(activity,
						permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsRequested.add(permission);
				}
			}

			sharedPref = activity.getSharedPreferences(
					activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

			if (permissionsRequested.isEmpty()) {
				currentAccount = sharedPref.getString("com.brilenia.murlan.ACCOUNT.PREFERENCE", "");
				if (currentAccount == null || currentAccount.isEmpty()) {
					email = sharedPref.getString("com.brilenia.murlan.EMAIL.PREFERENCE", "");
					if (email == null || email.isEmpty()) {
						AccountManager am = AccountManager.get(activity);
						Account[] accounts = am.getAccounts();
						// With no accounts on a BaseActivity, the account picker is started and
						// null is returned, so the caller must call again after the user picks.
						if ((accounts == null || accounts.length == 0) && activity instanceof BaseActivity) {
							((BaseActivity) activity).pickUserAccount(activity);
							return null;
						}
						final Pattern emailPattern = Pattern.compile(
								"^[\\w.+\\-]+@gmail\\.com$", Pattern.CASE_INSENSITIVE);
						// Reached with no accounts only when the activity is not a BaseActivity.
						if (accounts == null || accounts.length == 0) {
							accounts = am.getAccounts();
						}
						List<String> possibleEmails = new LinkedList<String>();
						if (accounts != null && accounts.length > 0) {
							for (Account account : accounts) {
								if (emailPattern.matcher(account.name).matches()) {
									possibleEmails.add(account.name);
									log.debug(logPrefix + "account name: " + account.name);
								}
							}
						}
						if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
							email = possibleEmails.get(0);
						} else if (accounts != null && accounts.length > 0) {
							email = accounts[0].name;
						}

						if (email == null || email.isEmpty()) {
							return null;
						} else {
							// Both the hash and the email are cached, so the next call returns at
							// the first cache check.
							currentAccount = BaseGameUtils.getMD5(email);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("com.brilenia.murlan.ACCOUNT.PREFERENCE", currentAccount);
							editor.putString("com.brilenia.murlan.EMAIL.PREFERENCE", email);
							editor.apply();
						}
						if (activity instanceof BaseActivity && ((BaseActivity) activity).dbPlayerMng != null) {
							((BaseActivity) activity).dbPlayerMng.createPlayer();
						}
						return currentAccount;
					} else {
						currentAccount = BaseGameUtils.getMD5(email);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("com.brilenia.murlan.ACCOUNT.PREFERENCE", currentAccount);
						editor.apply();
						if (activity instanceof BaseActivity) {
							if (((BaseActivity) activity).dbPlayerMng != null) {
								((BaseActivity) activity).dbPlayerMng.createPlayer();
							}
						}
					}
					return currentAccount;
				} else {
					if (activity instanceof BaseActivity) {
						if (((BaseActivity) activity).dbPlayerMng != null) {
							((BaseActivity) activity).dbPlayerMng.createPlayer();
						}
					}
				}
				return currentAccount;
			}else{
				log.debug(logPrefix + "permissions missing: " + permissionsRequested);
				return null;
			}
		}catch(Exception e){
			log.error(logPrefix + "Error geting principal Account", e);
			return null;
		}finally{
			log.debug(logPrefix + "END");
		}

    }

    /**
     * Returns the MD5 digest of the email as 32 uppercase hex characters, or null if MD5 or UTF-8
     * is unavailable.
     */
    public static String getMD5(String email){
    	
    	try {
			return generaFirma(email,MD5,"UTF-8",32);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.toString(),e);
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString(),e);
		}
    	return null;
    }
    
    private static String generaFirma (String mensaje, String algoritmo, String codificacion, int longitud)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(algoritmo);
        md.update (mensaje.getBytes (codificacion), 0, mensaje.length());
        // The hex is produced in lowercase and uppercased here.
        return (convierteAHex(md.digest())).toUpperCase();
    }

    private static String convierteAHex (byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int j;

        for (int i = 0; i < buf.length; ++ i) {
            // Masking with 0x0F removes the sign bits copied in when the byte widens to int. For
            // example, byte 0xA7 (-89) gives the high nibble 0xA, written as 'a', then the low
            // nibble 7, for "a7".
            j = ((int) buf[i] >>> 4) & 0x0F;
            int cont = 0;
            // Appends the high nibble, then the low nibble
            do {
                strbuf.append ((j >= 0 && j <= 9) ? (char) (j+48) : (char) ((j-10) + (int) 'a'));
                j = ((int) buf[i]) & 0x0F;
            } while (cont++ < 1);
        }
        return strbuf.toString();
    }
}
