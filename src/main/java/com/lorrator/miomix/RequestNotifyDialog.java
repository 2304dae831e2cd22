package com.lorrator.miomix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog to prompt the user to grant notification permission.
 */
public class RequestNotifyDialog extends DialogFragment implements View.OnClickListener {


  // Register the permissions callback, which handles the user's response to the
  // system permissions dialog.
  private final ActivityResultLauncher<String> mRequestPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::handlePermissionResult );

  /**
   * Granted closes the dialog. Denied opens the system notification settings on every denial below
   * Android 13 (Tiramisu). At or above that level, it opens them only when
   * ActivityCompat.shouldShowRequestPermissionRationale returns false.
   */
  private void handlePermissionResult(Boolean isGranted) {
    if (isGranted) {
      this.dismiss();
    } else {
      // App cannot post notifications if POST_NOTIFICATIONS permission is not granted
      Activity activity = this.requireActivity();

      // Open the notification settings when no rationale would be shown
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
        NotificationSetting.openNotificationSettings(this.requireActivity());
      }
    }
  }

  @Override
  public void onClick(View v) {
    long id = v.getId();
    if( id == R.id.select_notification_dialog_ok_id ){
      // The result comes back in handlePermissionResult. The launcher is registered at field
      // initialisation, before the fragment is created, as registerForActivityResult requires.
      mRequestPermissionLauncher.launch( Manifest.permission.POST_NOTIFICATIONS );
    }else if( id ==  R.id.select_notification_dialog_no_id ){
      // Declining stores notification policy 4 and closes the dialog without asking the system.
      new com.lorrator.miomix.dataset.Pref(this.requireActivity()).setNotificationPolicy(4);
      this.dismiss();
    }
  }

  /**
   * カスタムレイアウトを設定します
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    Activity activity = this.requireActivity();

    // AlertDialogを表示します
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    // Get the layout inflater
    LayoutInflater inflater = activity.getLayoutInflater();

    View v = inflater.inflate( R.layout.select_notification_dialog, null);
    v.findViewById(R.id.select_notification_dialog_ok_id).setOnClickListener(this);
    v.findViewById(R.id.select_notification_dialog_no_id).setOnClickListener(this);

    // Back and outside taps are ignored, so the dialog closes only through a button or onResume.
    this.setCancelable( false );

    builder.setView(v);

    return builder.create();
  }

  @Override
  public void onResume(){
    // This also runs on return from the settings screen. Once no request is needed, message 6 goes
    // to the host, which must be a MainActivity, and the dialog closes.
    super.onResume();
    // 許可が必要なければ、下記を実行しなければならない.
    if( !NotificationSetting.shouldRequestPermission(this.requireActivity()) ){
      ((MainActivity)this.requireActivity()).sendMessageToServer(MainService.IncomingHandler.REGISTER_UI,null);
      this.dismiss();
    }
  }
}
