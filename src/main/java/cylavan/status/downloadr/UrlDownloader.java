/*
 * Fetches a URL with an HTTP GET and returns the whole response body as text, or null when any
 * exception is thrown; readStream turns the stream into a string and closes it.
 */
package cylavan.status.downloadr;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UrlDownloader {

   private static final String logTag = "i";

   /**
    * Reads line by line with the default charset, ending every line with a newline, so a body of
    * a, CRLF, b yields a, newline, b, newline; a read error returns whatever was read so far.
    */
   private String readStream(InputStream inputStream) {

      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder stringBuilder = new StringBuilder();

      String inputLine;
      try {
         while ((inputLine = reader.readLine()) != null) {
            stringBuilder.append(inputLine).append('\n');
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            inputStream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return stringBuilder.toString();
   }

   public String download(String urlString) {
      try {

         URL url = new URL(urlString);
         HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setRequestMethod("GET");
         InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
         return readStream(inputStream);

      } catch (MalformedURLException e) {
         Log.e(logTag, "MalformedURLException: " + e.getMessage());
      } catch (ProtocolException e) {
         Log.e(logTag, "ProtocolException: " + e.getMessage());
      } catch (IOException e) {
         Log.e(logTag, "IOException: " + e.getMessage());
      } catch (Exception e) {
         Log.e(logTag, "Exception: " + e.getMessage());
      }

      // Reached after any caught exception, including an HTTP error status that makes
      // getInputStream throw.
      return null;
   }
}
