/*
 * Builds alert dialogs that show a message and one OK button, with or without a title.
 */
package app.core.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.StringIds;

public class Dialogs {
   /**
    * The button needs no handling here, because an alert dialog closes itself after its positive
    * button is clicked.
    */
   public static DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
   };

   public static AlertDialog createMessageDialog(Context context, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setPositiveButton(StringIds.button_ok, okListener);
      builder.setMessage(message);
      return builder.create();
   }

   public static AlertDialog createTitledDialog(Context context, String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setPositiveButton(StringIds.button_ok, okListener);
      builder.setTitle(title);
      builder.setMessage(message);
      return builder.create();
   }
}
