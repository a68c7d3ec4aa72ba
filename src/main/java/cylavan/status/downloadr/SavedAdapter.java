/*
 * Shows saved status files as RecyclerView rows, each with a Glide preview, a save-or-share button
 * and a delete button. Save and delete each run a StatusUtils call in an AsyncTask behind a
 * non-cancelable SpotsDialog. On success the model is removed from the shared items list, all rows
 * are rebound and a toast appears. Tapping a preview starts SavedDetails with the whole list and
 * the tapped position, and a registered SavedEmptyListener is told once an action leaves the list
 * empty.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import dmax.dialog.SpotsDialog;
import mehdi.sakout.fancybuttons.FancyButton;
import cylavan.status.downloadr.storage.StatusUtils;

public class SavedAdapter extends RecyclerView.Adapter<SavedAdapter.SavedViewHolder> {

   private Context context;
   /**
    * The caller's own list, not a copy: save and delete remove entries from it in place, and
    * getItemCount reads its size.
    */
   private ArrayList<SavedFileModel> items;
   /**
    * Only called when non-null, after a save or delete finds the list empty.
    */
   private SavedEmptyListener emptyListener;
   /**
    * Read through isBusy before sharing; it starts false.
    */
   private boolean busy = false;
   /**
    * Compared with 6 on every share-button click, where 6 shares and any other value saves; also
    * sent to the details screen as the status extra.
    */
   private int viewMode;

   public SavedAdapter(Context context, ArrayList<SavedFileModel> items, int viewMode) {
      this.context = context;
      this.items = items;
      this.viewMode = viewMode;
   }

   @SuppressLint("StaticFieldLeak")
   private void saveFile(final SavedFileModel model) {
      Log.d("myFilName", model.toString());
      if (!StatusUtils.statusFileExists(model.fileName)) {
         new AsyncTask<Void, Void, Boolean>() {
            private AlertDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
               return StatusUtils.saveStatusFile(model.filePath);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
               super.onPostExecute(aBoolean);
               // onPostExecute runs on the main thread, so this Handler posts there; the dialog
               // stays up one more second, and DismissRunnable checks isShowing before dismissing.
               new Handler().postDelayed(new DismissRunnable(), 1000);

               if (aBoolean) {
                  StatusUtils.showToast(context, "Status saved");
                  model.saved = true;
                  // SavedFileModel has no equals override, so this removes this very instance;
                  // every row is rebound because later positions shift down by one.
                  items.remove(model);
                  notifyDataSetChanged();
               } else {
                  StatusUtils.showToast(context, "Failed to save");
               }

               if (items.isEmpty() && emptyListener != null) {
                  emptyListener.onEmpty();
               }
            }

            @Override
            protected void onPreExecute() {
               super.onPreExecute();
               // Built in onPreExecute, which runs on the main thread before doInBackground, so
               // the dialog exists by the time onPostExecute or DismissRunnable reads it.
               progressDialog = new SpotsDialog(context, "Downloading");
               progressDialog.setCancelable(false);
               progressDialog.show();
            }

            class DismissRunnable implements Runnable {
               @Override
               public void run() {
                  if (progressDialog.isShowing()) {
                     progressDialog.dismiss();
                  }
               }
            }

         }.execute();
      }

   }

   @SuppressLint("StaticFieldLeak")
   private void deleteFile(final SavedFileModel model) {
      new AsyncTask<Void, Void, Boolean>() {
         private AlertDialog progressDialog;

         @Override
         protected Boolean doInBackground(Void... params) {
            return StatusUtils.deleteFile(model.filePath);
         }

         @Override
         protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (progressDialog.isShowing()) {
               progressDialog.dismiss();
            }

            if (aBoolean) {
               StatusUtils.showToast(context, "Status deleted");
               items.remove(model);
               notifyDataSetChanged();
            } else {
               StatusUtils.showToast(context, "Failed to delete");
            }

            if (items.isEmpty() && emptyListener != null) {
               emptyListener.onEmpty();
            }
         }

         @Override
         protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(context, "Downloading");
            progressDialog.setCancelable(false);
            progressDialog.show();
         }

      }.execute();
   }

   @Override
   public int getItemCount() {
      return items.size();
   }

   @SuppressLint("WrongConstant")
   @Override
   public void onBindViewHolder(SavedViewHolder viewHolder, final int position) {
      final SavedFileModel model = items.get(position);

      // Rows with fileType 2 get the playbutton image in the thumbnail view; other rows get none.
      if (model.fileType == 2) viewHolder.thumbnail.setImageResource(R.drawable.playbutton);
      else viewHolder.thumbnail.setImageDrawable(null);

      // Loads the file at filePath as a file URI, center-cropped into the preview, for every row
      // type.
      Glide.with(context)
              .load(Uri.fromFile(new File(model.filePath)))
              .centerCrop()
              .into(viewHolder.statusImage);

      viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (viewMode != 6) {

               saveFile(model);
            } else {
               if (!isBusy()) {
                  StatusUtils.shareFile(context, model.filePath);
               }
            }

         }
      });

      viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            deleteFile(model);
         }
      });

      viewHolder.statusImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(context, SavedDetails.class);
            // The whole list goes as one Serializable extra, since ArrayList and SavedFileModel
            // are both Serializable; the bound position tells SavedDetails which entry was tapped.
            intent.putExtra("model_saved", items);
            intent.putExtra("position", position);
            intent.putExtra("status", viewMode);
            context.startActivity(intent);
         }
      });
   }

   @Override
   public SavedViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
      return new SavedViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item_save, viewGroup, false));
   }

   /**
    * Looks up the four row views once per inflated row so each later bind can reuse them.
    */
   public static class SavedViewHolder extends RecyclerView.ViewHolder {
      FancyButton shareButton;
      FancyButton deleteButton;
      ImageView statusImage;
      ImageView thumbnail;

      public SavedViewHolder(View itemView) {
         super(itemView);
         deleteButton = itemView.findViewById(R.id.imgDelete);
         shareButton = itemView.findViewById(R.id.imgDownloadShare);
         statusImage = itemView.findViewById(R.id.imgStatus);
         thumbnail = itemView.findViewById(R.id.txtVideoImage);
      }
   }

   public interface SavedEmptyListener {
      void onEmpty();
   }

   public boolean isBusy() {
      return busy;
   }

   /**
    * Rebinds all rows, for use after the caller changes the shared list.
    */
   public void refresh() {
      notifyDataSetChanged();
   }
}
