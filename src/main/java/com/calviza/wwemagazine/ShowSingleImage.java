/*
 * Decodes a saved image file whose path arrives in the "imagen" extra, using a background task,
 * and shows it. It also copies "nombre" and "selected" into inherited fields. The menu can set the
 * image as wallpaper, save it to the SD card or share the saved file through an ACTION_SEND
 * chooser. Each menu action first hands img to setImageWeekBitmap, and none of them runs before
 * img is decoded.
 */
package com.calviza.wwemagazine;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class ShowSingleImage extends ActivityPrincipal {
   /**
    * Written by the background task and read by the menu handlers and SetupViews. It is null until
    * decoded.
    */
   private static Bitmap img;
   private static String _image = "";
   private ShowImage task;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
   }

   @Override
   protected void onDestroy() {
      // img is static, so it is cleared to release the bitmap with the activity. A load still
      // running stops, and its dialog closes, first.
      task.cancel(true);
      task.dialog.dismiss();
      img = null;
      super.onDestroy();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.single_image);

      _image = getIntent().getStringExtra("imagen");
      name = getIntent().getStringExtra("nombre");
      // Defaults to 0 when the extra is missing.
      selected = getIntent().getIntExtra("selected", 0);
      task = new ShowImage();
      task.execute();
   } // Fin onCreate

   // Opciones Menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      creaMenu(menu);
      return true;
   } // fin On Create Options

   // Creamos el Menu
   private void creaMenu(Menu menu) {

      menu.add(0, 0, 0, "Set as Wallpaper").setIcon(R.drawable.ic_menu_gallery);
      menu.add(0, 1, 1, "Save to SD card").setIcon(R.drawable.ic_menu_save);
      menu.add(0, 2, 2, "Share").setIcon(R.drawable.ic_menu_share);
   }

   // Menu Cliked
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      // Until img is decoded, every menu item does nothing and handled stays true.
      if (img != null) {
         setImageWeekBitmap(img);

         switch (item.getItemId()) {
            case 0:
               WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
               try {
                  myWallpaperManager.setBitmap(img);
                  Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();
               } catch (IOException e) {
                  e.printStackTrace();
                  Toast.makeText(getApplicationContext(), "Setting Wallpaper Failed", Toast.LENGTH_SHORT).show();
               }
               break;
            case 1:
               int res = SalvaSD(false, false);
               // A result of 1 reports the saved file via getFileName. Any other value shows the
               // failure message.
               String s = (res == 1) ? "Wallpaper Saved in: " + getFileName() : "There was a problem saving to SD card";
               Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();
               break;
            case 2:

               int resp = SalvaSD(true, false);
               // SalvaSD(true, false) results: 0 shows the not-mounted message, 1 shares the file,
               // 2 shows the save error, and any other value shows nothing.
               switch (resp) {
                  case 0:
                     Toast.makeText(getBaseContext(), "SD Card its not Mounted", Toast.LENGTH_LONG).show();
                     break;
                  case 1:
                     try {
                        Intent sharingIntent = new Intent(
                              android.content.Intent.ACTION_SEND);
                        // With an empty imagePath the share is skipped with no message.
                        if (imagePath.length() > 0) {
                           Uri _share = Uri.parse("file://" + imagePath);
                           sharingIntent.setType("image/png");

                           sharingIntent.putExtra(
                                 Intent.EXTRA_STREAM,
                                 _share);
                           startActivity(Intent.createChooser(
                                 sharingIntent, "Share..."));

                           overridePendingTransition(R.anim.fade_in,
                                 R.anim.fade_out);
                        }
                     } catch (Exception re) {
                        Toast.makeText(getBaseContext(),
                              "Error Sharing the File", Toast.LENGTH_SHORT)
                                 .show();
                     }

                     break;
                  case 2:
                     Toast.makeText(getBaseContext(),
                           "Error saving to SD card", Toast.LENGTH_SHORT)
                              .show();
                     break;
               }

               break;
            default:
               handled = false;
               break;
         }

      }
      return handled;
   }

   // Configuraciones de la vista
   private void SetupViews() {
      ImageView iv = (ImageView) findViewById(R.id.imageSingle);
      iv.setImageBitmap(img);
   }

   // Carga la imagen guardada en el SD Card
   private class ShowImage extends AsyncTask<String, String, String> {
      private ProgressDialog dialog = new ProgressDialog(ShowSingleImage.this);

      @Override
      protected String doInBackground(String... params) {
         // Obtenemos el Archivo
         File f = new File(_image);
         String s = "";

         // A missing file leaves s empty, which onProgressUpdate reports as a load error.
         if (f.exists()) {
            // Decodificamos la Imagen
            img = BitmapFactory.decodeFile(_image);
            s = _image;
         }

         return s;
      }

      @Override
      protected void onCancelled() {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         super.onCancelled();
      }

      @Override
      protected void onPostExecute(String result) {

         if (dialog != null) {
            try {
               // Any exception thrown by dismiss is ignored, so the result is still delivered.
               dialog.dismiss();
            } catch (Exception e) {
            }
         }
         // Sends the result to onProgressUpdate: "" gives an error toast, and a path shows img.
         this.publishProgress(result);
      }

      @Override
      protected void onPreExecute() {
         dialog.setMessage("Loading data...");
         dialog.show();
      }

      @Override
      protected void onProgressUpdate(String... values) {
         if (values[0].length() == 0) {
            values[0] = "There was an error loading from SD Card";
            Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG)
                  .show();
         } else {

            SetupViews();
         }
      }
   } // Fin ASYNC TASK
}
