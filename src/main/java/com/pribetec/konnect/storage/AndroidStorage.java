/*
 * Saves and reads whole text files in the app's private internal storage, one string per filename,
 * through the IStorage contract. Save replaces any earlier content under a name, and Load returns
 * that content character for character.
 */
package com.pribetec.konnect.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AndroidStorage implements IStorage {

    private Context context;

    public AndroidStorage(Context context) {
        this.context = context;
    }

    @Override
    public void Save(String filename, String data) {
        FileOutputStream fOut = null;
        try {
            // MODE_PRIVATE truncates an existing file, so each save overwrites the old content
            // instead of appending to it. Any exception is printed and is not passed to the
            // caller.
            fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
            osw.close();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String Load(String filename) {

        // A missing file yields null, while an existing empty file yields an empty string, so
        // callers can tell the two apart.
        File file = context.getFileStreamPath(filename);

        if (!file.exists()) {
            return null;
        }

        StringBuffer buffer = new StringBuffer("");
        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Read by character, so line terminators are kept as they were saved.
            int read = reader.read();
            while (read != -1) {
                buffer.append((char) read);
                read = reader.read();
            }
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            // A read error is printed, and the characters gathered before it are still returned,
            // which may be an empty string.
            e.printStackTrace();
        }

        return buffer.toString();
    }
}
