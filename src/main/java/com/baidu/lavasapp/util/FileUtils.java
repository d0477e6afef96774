/*
 * Writes an input stream to a file under a given folder and reads a stream into a String.
 * write2SDFromInput builds on createSDDir and createFileInSDCard. Callers get null back on failure
 * rather than an exception.
 */
package com.baidu.lavasapp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    public static File createFileInSDCard(String fileName,String dir) throws IOException {
        // The path is dir, a separator and fileName. When the file already exists, createNewFile
        // returns false and the existing file is used; the FileOutputStream opened later truncates
        // it.
        File file = new File(dir + File.separator + fileName);
        file.createNewFile();
        return file;
    }

    public static File createSDDir(String dir) throws IOException{
        File dirFile = new File(dir);
        // mkdir creates only the last path element and does nothing when the folder is already
        // there.
        dirFile.mkdir();
        return dirFile;
    }

    public static boolean isFileExist(String fileName,String dir){
        File file= new File(dir + File.separator+fileName);
        return file.exists();
    }

    /**
     * The input is read to its end but not closed here; the caller owns it.
     */
    public static File write2SDFromInput(String fileName,String dir,InputStream input){
        File file = null;
        OutputStream output = null;
        try{
            createSDDir(dir);
            file = createFileInSDCard(fileName,dir);
            output = new FileOutputStream(file);
            byte buffer [] = new byte[4*1024];
            int temp;
            while((temp = input.read(buffer)) != -1){
                output.write(buffer,0,temp);
            }
            output.flush();
        }catch(Exception e){
            e.printStackTrace();
            // 写入中途失败时删除不完整的文件，返回null表示失败
            if(file != null){
                file.delete();
                file = null;
            }
        }
        finally{
            try{
                // If the file could not be opened, output is still null and this close throws; the
                // catch below absorbs it.
                output.close();
            }catch(Exception e){
                System.out.println(e);
            }
        }
        return file;
    }

    public static String readStreamToString(InputStream inputStream) {

        BufferedReader bufferedReader = null;
        try {
            // available() only sizes the builder; the loop reads until end of stream regardless.
            StringBuilder stringBuilder = new StringBuilder(inputStream.available() + 10);
            // InputStreamReader without a charset decodes with the platform default.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            char[] buf = new char[4096];

            int len = -1;
            while ((len = bufferedReader.read(buf)) > 0) {
                stringBuilder.append(buf, 0, len);
            }

            return stringBuilder.toString();

        } catch (IOException ioe) {
            ioe.printStackTrace();

        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            // The caller's stream is closed here as well, so it can't be reused after this call.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // return null if exception
        return null;
    }
}
