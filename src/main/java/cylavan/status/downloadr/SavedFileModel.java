/*
 * Holds one saved file's type code, path and name, plus a saved flag set after a successful save;
 * Serializable so a list of them can be an Intent extra.
 */
package cylavan.status.downloadr;

import java.io.Serializable;

public class SavedFileModel implements Serializable {
   public int fileType;
   public String filePath;
   public String fileName;
   public boolean saved;

   public SavedFileModel(int fileType, String filePath, String fileName) {
      this.fileType = fileType;
      this.filePath = filePath;
      this.fileName = fileName;
   }


   @Override
   public String toString() {
      return "ModelSaved{" +
              "fileType=" + fileType +
              ", filePath='" + filePath + '\'' +
              ", fileName='" + fileName + '\'' +
              '}';
   }
}
