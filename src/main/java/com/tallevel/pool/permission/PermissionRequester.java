/*
 * Runs Android runtime-permission requests for an activity and routes their outcome to callbacks
 * held in a PermissionRequest. request filters out permissions already granted, optionally shows a
 * rationale, and then askPermissions registers the request under a fresh request code before
 * asking the system. The activity must forward its permission results to
 * onRequestPermissionsResult, which looks that code up, runs onGranted or onDenied, and can offer
 * a jump to the app's settings screen. A single Snackbar field is shared by the rationale prompt,
 * the settings prompt and the dismiss helpers.
 */
package com.tallevel.pool.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.tallevel.snackbar.SnackbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsula el pedido de permisos
 *
 */
public class PermissionRequester {

    /**
     * Static, so codes come from one counter shared by every requester in the process; it starts
     * at 0 and only grows.
     */
    private static int nextRequestCode;

    /**
     * Maps each outstanding request code to its request; an entry lives from askPermissions until
     * the matching result arrives.
     */
    protected Map<Integer, PermissionRequest> pendingRequests = new HashMap<Integer, PermissionRequest>();
    protected View anchorView;
    protected int actionTextResId;
    protected Snackbar snackbar;

    public PermissionRequester(){
        // A null anchor makes prompts fall back to a Toast or AlertDialog, and -1 turns off the
        // settings prompt, which requires actionTextResId > -1.
        this(null, -1);
    }

    public PermissionRequester(int actionTextResId){
        this(null, actionTextResId);
    }

    /**
     * Constructor
     *
     * @param anchorView    Vista dónde se desplegará el mensaje de permisos
     * @param actionTextResId ID del recurso que contiene el texto a desplegar en la acción para ir a la app de configuración
     */
    public PermissionRequester(View anchorView, int actionTextResId){
        this.anchorView = anchorView;
        this.actionTextResId = actionTextResId;
    }

    /**
     * Determina si un permiso ha sido otorgado
     */
    public static boolean isPermissionGranted(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cancela el mensaje de permiso, si lo hay
     */
    public void dismissSnackbar(){
        if(snackbar != null)
        {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Se debe llamar desde el método onRequestPermissionsResult
     * @param requestCode Código del resultado del permiso
     * @param permissions Permisos solicitados
     * @param grantResults Resultados de la solicitud de permisos
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults){
        // Removed before the checks below, so an empty or unknown result still clears the entry; a
        // code this instance never issued finds null and is ignored.
        PermissionRequest permissionRequest = pendingRequests.remove(requestCode);

        if (permissions.length == 0 || grantResults.length == 0 || permissionRequest == null) {
            return;
        }

        // The first denied entry ends processing, so onGranted runs only when every result is
        // granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if(permissionRequest.getOnDenied() != null){
                    permissionRequest.getOnDenied().run();
                }

                // Sin explicación ni ahora ni al pedirlo: hay que ir a la configuración
                boolean showMessage = !permissionRequest.shouldShowRationale(activity) && !permissionRequest.requestedBefore ? true : false;

                // Example: if shouldShowRationale was false in askPermissions and is still false
                // now, showMessage is true and, given a message and an action text, the user is
                // offered the settings screen.
                if(showMessage &&
                        permissionRequest.getMessage() != null && actionTextResId > -1){
                    if(anchorView != null) {
                        // The Snackbar needs the text resolved to a String, while the dialog
                        // button at 349 takes the resource ID directly.
                        snackbar =  SnackbarUtils.createSnackbar(anchorView, permissionRequest.getMessage(),
                                        permissionRequest.getDuration())
                                .setAction(activity.getString(actionTextResId), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openAppSettings(activity);
                                    }
                                });
                        snackbar.show();
                    } else{
                        new AlertDialog.Builder(activity)
                                .setMessage(permissionRequest.getMessage())
                                .setPositiveButton(actionTextResId, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openAppSettings(activity);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                return;
            }
        }

        // Everything granted, so any prompt still on screen is no longer needed.
        dismissSnackbar();

        if(permissionRequest.getOnGranted() != null){
            permissionRequest.getOnGranted().run();
        }
    }

    public void request(final Activity activity, final PermissionRequest permissionRequest){
        // Only permissions not yet granted are asked for; e.g. with two permissions of which one
        // is granted, the system is asked for one.
        final ArrayList<String> notGranted = new ArrayList<String>();
        for(String permission : permissionRequest.getPermissions()){
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
                notGranted.add(permission);
            }
        }

        // With nothing to ask, onGranted runs at once and no request code is used.
        if(notGranted.size() == 0){
            dismissSnackbar();
            if(permissionRequest.getOnGranted() != null){
                permissionRequest.getOnGranted().run();
            }
        } else{
            // Rationale is checked over all permissions of the request, not only the ones still
            // missing.
            if(permissionRequest.shouldShowRationale(activity) && permissionRequest.getMessage() != null){
                if(anchorView != null) {
                    // With an anchor, the system request waits until the user taps OK; without
                    // one, the Toast is shown and the request goes out immediately.
                    snackbar = SnackbarUtils.createSnackbar(anchorView, permissionRequest.getMessage(),
                                    permissionRequest.getDuration())
                            .setAction(android.R.string.ok, new View.OnClickListener(){
                                public void onClick(View v){
                                    askPermissions(activity, permissionRequest, notGranted.toArray(new String[notGranted.size()]));
                                }
                            });
                    snackbar.show();
                } else{
                    Toast.makeText(activity, permissionRequest.getMessage(), Toast.LENGTH_LONG).show();
                    askPermissions(activity, permissionRequest, notGranted.toArray(new String[notGranted.size()]));
                }
            } else{
                askPermissions(activity, permissionRequest, notGranted.toArray(new String[notGranted.size()]));
            }
        }
    }

    protected void askPermissions(Activity activity, PermissionRequest permissionRequest, String[] permissions){
        // Stores the rationale state from before the system dialog; onRequestPermissionsResult
        // compares it with the state afterwards to decide whether only the settings screen is
        // left.
        permissionRequest.requestedBefore = permissionRequest.shouldShowRationale(activity);
        // Post-increment, so the first request uses code 0, the next 1, and so on.
        int requestCode = nextRequestCode++;
        // Registered before the system call so the result can always find its request.
        pendingRequests.put(requestCode,  permissionRequest);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    protected void openAppSettings(Context context){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI naming this app makes the details-settings action open this app's own
        // page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Describes one request: the permissions, an optional message, an optional Snackbar duration
     * and the callbacks; a null message suppresses the rationale and settings prompts.
     */
    public static class PermissionRequest {
        protected String[] permissions;
        protected String message;
        protected Runnable onGranted, onDenied;
        protected int duration;
        /**
         * Written only by askPermissions and read when the result comes back.
         */
        protected boolean requestedBefore;

        /**
         * Wraps a single permission in a one-element array so the rest of the code handles one or
         * many permissions alike.
         */
        public PermissionRequest(String permission){
            this(new String[]{ permission });
        }

        public PermissionRequest(String[] permissions){
            this.permissions = permissions;
            this.message = null;
            this.duration = 0;
            this.onGranted = null;
            this.onDenied = null;
        }

        public void setDuration(int duration){
            this.duration = duration;
        }

        public void setOnGranted(Runnable onGranted){
            this.onGranted = onGranted;
        }

        public void setMessage(String message){
            this.message = message;
        }

        /**
         * True as soon as any permission in the request needs a rationale; false for an empty
         * array.
         */
        public boolean shouldShowRationale(Activity activity){
            for(String permission : permissions){
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                    return true;
                }
            }

            return false;
        }

        public String[] getPermissions(){
            return permissions;
        }

        public String getMessage(){
            return message;
        }

        public int getDuration(){
            return duration;
        }

        public Runnable getOnGranted(){
            return onGranted;
        }

        public Runnable getOnDenied(){
            return onDenied;
        }
    }

    /**
     * Feed touch events here to close the Snackbar when a touch lands outside it; raw screen
     * coordinates are compared with the Snackbar's on-screen rectangle.
     */
    public void dismissOnTouchOutside(MotionEvent event) {
        if (snackbar != null) {
            Rect viewRect = new Rect();
            // If the Snackbar has no visible area, getGlobalVisibleRect is false and nothing is
            // dismissed.
            if (snackbar.getView().getGlobalVisibleRect(viewRect) && !viewRect.contains((int) event.getRawX(), (int) event.getRawY()))
                dismissSnackbar();
        }
    }
}
