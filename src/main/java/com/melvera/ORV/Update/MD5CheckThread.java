package com.melvera.ORV.Update;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MD5CheckThread implements Runnable{

    private static final String TAG = "MD5CheckThread";

    private String mFilename;
    private String mMD5String;
    private int mChunkSize = 0;


    /**
     * Check the MD5 sum created using a File object and a string
     * containing the MD5 sum created earlier. If the MD5 sum
     * isn't valid then return false.
     *
     * @param md5 The MD5 string that was generated.
     * @param updateFile The file to be checked.
     * @return Returns true if the MD5 sum matches the given sum.
     */
    private boolean checkMD5(String md5, File updateFile) {
        boolean retVal = false;
        if(null == updateFile || TextUtils.isEmpty(md5)) {
            Log.e(TAG, "MD5 string empty or updateFile null");
            return retVal;
        }

        String calculatedDigest;
        if (0 < mChunkSize)
            calculatedDigest = calculateMultyPartsMD5(updateFile);
        else
            calculatedDigest = calculateMD5(updateFile);

        if(null == calculatedDigest) {
            Log.e(TAG, "calculatedDigest null");
            return retVal;
        }

        // check if calculated MD5 equal the shall be input
        retVal = calculatedDigest.equalsIgnoreCase(md5);

        if (retVal) {
            Log.v(TAG, updateFile.getName() + " pass md5 check.");
        } else {
            Log.d(TAG, updateFile.getName() + " calculated md5: " + calculatedDigest
                    + ", shall be: " + md5 + ", file size: " + updateFile.length());
        }

        return retVal;
    }

    /**
     * Calculate the MD5 sum of the input file.
     * @param updateFile The file to calculate the MD5 checksum on.
     * @return The MD5 sum in a string, or null if there has been an error
     */
    private String calculateMD5(File updateFile) {
        String retVal = null;

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return retVal;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return retVal;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            retVal = output;
        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }

        return retVal;
    }

    private static ArrayList<String> mPassFiles = new ArrayList<String>();
    public static void clearPassFiles(){
        mPassFiles.clear();
    }

    public void setMD5ThreadListener(MD5CheckThreadListener listener) {
        mMD5CheckListener = listener;
    }
    private MD5CheckThreadListener mMD5CheckListener;

    /**
     * Set the file name to do MD5 check
     * @param filename
     */
    public void setFilename(String filename){
        mFilename = filename;
    }

    /**
     * Set the MD5 string of the file
     * @param MD5String
     */
    public void setMD5String(String MD5String){
        mMD5String = MD5String;
    }

    /**
     * Set the chunk size, then use multi-part MD5
     * @param chunksize, size != 0
     */
    public void setChunkSize(int chunksize){
        mChunkSize = chunksize;
    }

    @Override
    public void run() {
        boolean pass = mPassFiles.contains(mFilename);

        if(!pass){
            File file = new File(mFilename);
            pass = checkMD5(mMD5String, file);
            if(pass){
                mPassFiles.add(mFilename);
            }
        }

        if(null != mMD5CheckListener) {
            mMD5CheckListener.onMD5CheckDone(pass);
        }
    }

    protected byte[] calculateOnePartMd5(InputStream is, int chunkSize){
        byte[] md5sum = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e2) {
            Log.e(TAG, "Exception while getting digest", e2);
            return md5sum;
        }
        byte[] buffer = new byte[8192];
        int read;
        int offset = 0;
        boolean nothingRead = true;

        try {
            while ((read = is.read(buffer, 0, Math.min(buffer.length, chunkSize - offset))) > 0) {
                offset += read;
                md.update(buffer, 0, read);
                if (offset == chunkSize) {
                    // calculte one chunk md5 and clear md
                    md5sum = md.digest();
                    break;
                }

                nothingRead = false;
            }

            if (nothingRead == true) {
                return md5sum;
            }

            if (null == md5sum) {
                // still some data left not consumed
                md5sum = md.digest();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return md5sum;
    }

    protected String calculateMultyPartsMD5(File updateFile) {
        String retVal = null;
        List<byte[]> md5s = new ArrayList<byte[]>();
        md5s.clear();

        MessageDigest md;
        InputStream md5ChunkIS = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md5ChunkIS = new FileInputStream(updateFile);
            byte[] md5sum = null;
            do {
                md5sum = calculateOnePartMd5(md5ChunkIS, mChunkSize);
                if (null != md5sum) {
                    md5s.add(md5sum);
                } else {
                    break;
                }
            } while (true);

            byte[] md5concatenation = new byte[16 * md5s.size()];
            for (int i = 0; i < md5s.size(); i++){
                byte[] md5 = md5s.get(i);
                System.arraycopy(md5, 0, md5concatenation, i * 16, 16);
            }

            md.update(md5concatenation);

            // If this is a single part file, then there won't be a second
            // MD5 hash performed
            if (md5s.size() == 1) {
                md5sum = md5concatenation;
            } else {
                md5sum = md.digest();
            }
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            if (md5s.size() != 1){
                retVal = output + "-" + String.valueOf(md5s.size());
            } else {
                retVal = output;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
        } catch (IOException e) {
            Log.e(TAG, "Exception while reading file", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
        } finally {
            if (null != md5ChunkIS){
                try {
                    md5ChunkIS.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "Exception on closing MD5 input stream", e);
                }
            }
        }
        return retVal;
    }
}
