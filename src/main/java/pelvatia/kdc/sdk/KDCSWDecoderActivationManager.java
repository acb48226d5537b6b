/*
 * Keeps the software decoder's activation state in the private SharedPreferences file
 * sw_decoder_activation_pref and contacts the activation service. activate posts the entered code
 * with device, app and OS details and returns the response fields it finds as a map. Other setters
 * record the results: the entered code, the Honeywell code, an activated flag with a next-check
 * date, and a period in days. The Honeywell code is encrypted with an AndroidKeyStore AES key held
 * by the nested helper, and init runs before every encrypt or decrypt call so the key exists.
 * Saving a Pelvatia code clears the Honeywell code and the status, and changing the period clears
 * the status, so both make a new check due.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
class KDCSWDecoderActivationManager
{
    //Static member variables
    private static final String PREFERENCE_NAME = "sw_decoder_activation_pref";
    private static final String STR_EMPTY = "";
    // Endpoint that sendRequest posts to from activate.
    private static final String PELVATIA_ACTIVATION_HTTPS_URL = "https://activation-service.example/auth/activate";

    @SuppressWarnings("unused")
    private static final String PELVATIA_ACTIVATION_HTTP_URL = "http://activation-service.example/auth/activate";

    // Period in days assumed until setActivationPeriod stores one.
    private static final int DEFAULT_PERIOD = 0;

    //Network time out value
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;


    //Pelvatia Validation code methods
    boolean isSamePelvatiaCode(Context context, String code)
    {
        // Returns false for a null context. Otherwise the stored code is read as empty when none
        // was saved, so an empty code matches on a fresh install.
        boolean isSame = false;
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            String enteredPelvatiaCode = preferences.getString(Key.PELVATIA_CODE, STR_EMPTY);

            // contentEquals throws NullPointerException for a null code, so code must be non-null
            // whenever preferences exist.
            isSame = enteredPelvatiaCode.contentEquals(code);
        }

        return isSame;
    }

    // Any save drops the previous activation, even if the same code is saved again. The Honeywell
    // code is cleared, and the status becomes false with an empty check date, which
    // isPelvatiaCodeCheckRequired treats as due.
    void setPelvatiaCode(Context context, String code)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(Key.PELVATIA_CODE, code);
            editor.apply();

            this.setHoneywellCode(context, STR_EMPTY);
            this.setPelvatiaCodeActivationStatus(context, false, null);
        }
    }


    //Honeywell Decoder Activation Code methods
    String getHoneywellCode(Context context)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;
        // Returns empty for a null context, when nothing is stored, or when decryption fails,
        // because decrypt swallows its exceptions. Below API 23 the stored text is plain and
        // decrypt returns it unchanged.
        String decryptedCode = STR_EMPTY;

        if (preferences != null)
        {
            String encryptedCode = preferences.getString(Key.HONEYWELL_CODE, STR_EMPTY);

            if (!encryptedCode.isEmpty())
            {
                // Must run before decrypt, which looks the key up by alias.
                AESKeyStoreHelper.init();
                decryptedCode = AESKeyStoreHelper.decrypt(encryptedCode);
            }
        }

        return decryptedCode;
    }

    // Returns false for a null context, or when a non-empty code could not be encrypted. In that
    // case the empty result is still written, replacing the previously stored code.
    boolean setHoneywellCode(Context context, String code)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        boolean isSuccess = false;

        if (preferences != null)
        {
            String encryptedCode = STR_EMPTY;

            // code must not be null. An empty code is stored as empty without touching the
            // keystore, which is how setPelvatiaCode clears it.
            if (!code.isEmpty())
            {
                AESKeyStoreHelper.init();
                encryptedCode = AESKeyStoreHelper.encrypt(code);
            }

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(Key.HONEYWELL_CODE, encryptedCode);
            editor.apply();

            // Examples: a code of "ABC" that encrypts normally gives non-empty Base64, so true. If
            // encryption throws, encryptedCode stays empty, so false. An empty code is always true
            // here.
            isSuccess = ((code.isEmpty() || !encryptedCode.isEmpty()));
        }

        return isSuccess;
    }

    // A check is due when no check date is stored, when it cannot be parsed, or when currentDate
    // is at or after midnight, in the default time zone, of the stored yyyy-MM-dd day.
    boolean isPelvatiaCodeCheckRequired(Context context, Date currentDate)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;
        String checkDate = (preferences != null) ? preferences.getString(Key.CHECK_DATE, STR_EMPTY) : STR_EMPTY;

        boolean isCheckRequired = true;

        if (!checkDate.isEmpty())
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try
            {
                // currentDate must be non-null once a date is stored. Example: with stored day D,
                // 09:00 on the day before D is before D 00:00, so the result is false; any time on
                // day D gives true.
                isCheckRequired = (currentDate.before(formatter.parse(checkDate)) == false);
            }
            catch (ParseException e)
            {
                // An unparsable stored date leaves the result true, so it errs toward requiring a
                // check.
                e.printStackTrace();
            }
        }

        return isCheckRequired;
    }

    boolean isPelvatiaCodeActivated(Context context)
    {
        // False for a null context, or when no status has ever been written.
        boolean isActivated = false;
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
            isActivated = preferences.getBoolean(Key.STATUS, false);

        return isActivated;
    }

    // Writes the status and a check date equal to currentDate plus the stored period in days. A
    // null currentDate writes an empty check date, which isPelvatiaCodeCheckRequired treats as
    // due.
    void setPelvatiaCodeActivationStatus(Context context, boolean activated, Date currentDate)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            int period = preferences.getInt(Key.PERIOD, DEFAULT_PERIOD);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String checkDate = STR_EMPTY;

            if (currentDate != null)
            {
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(currentDate);
                // Calendar.add carries into month and year, so period 30 lands 30 calendar days
                // ahead. The formatter keeps only the day, so the time of day is dropped. With
                // period 0 the check date is today, and since no time today is before today's
                // midnight, the next check is due at once.
                calendar.add(Calendar.DAY_OF_MONTH,period);

                checkDate = formatter.format(calendar.getTime());
            }

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(Key.STATUS, activated);
            editor.putString(Key.CHECK_DATE, checkDate);
            editor.apply();
        }
    }

    // Only a changed period resets activation: the status becomes false with an empty check date
    // before the new value is saved. Saving the same value leaves the status and check date alone.
    // A new period affects only check dates written after it.
    void setActivationPeriod(Context context, int period)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            int oldPeriod = preferences.getInt(Key.PERIOD, DEFAULT_PERIOD);

            if (oldPeriod != period)
                this.setPelvatiaCodeActivationStatus(context, false, null);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt(Key.PERIOD, period);
            editor.apply();
        }
    }


    // Performs blocking network I/O, which Android rejects on the main thread. Only the response
    // fields that are present appear in the map: yn as a Boolean, and from odata the code as an
    // Integer plus the message, reference key and expiry value as Strings. IOException covers
    // connection failures and error HTTP statuses; JSONException covers a malformed response or
    // wrongly typed fields.
    HashMap<String, Object> activate(Context context, String pelvatiaCode, String deviceId) throws JSONException, IOException
    {
        String bundleId = context.getPackageName();
        String appVersion = "";

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String osVersionName = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
        String osVersion = Build.VERSION.RELEASE;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Key.JSON_ACTIVATION_CODE, pelvatiaCode);
        jsonObject.put(Key.JSON_DEVICE_ID, deviceId);
        jsonObject.put(Key.JSON_APP_NAME, bundleId);
        // appVersion stays empty if the package lookup fails. A null versionName makes
        // JSONObject.put drop the key entirely.
        jsonObject.put(Key.JSON_APP_VERSION, appVersion);
        jsonObject.put(Key.JSON_OS_NAME, osVersionName);
        jsonObject.put(Key.JSON_OS_VERSION, osVersion);

        JSONObject responseJsonObject = sendRequest(PELVATIA_ACTIVATION_HTTPS_URL, jsonObject);

        HashMap<String, Object> hashMap = new HashMap<>();

        // getBoolean also accepts the strings "true" and "false"; any other value throws
        // JSONException.
        if (responseJsonObject.has(Key.JSON_YES_NO))
            hashMap.put(Key.JSON_YES_NO, responseJsonObject.getBoolean(Key.JSON_YES_NO));

        if (responseJsonObject.has(Key.JSON_OBJECT_DATA))
        {
            JSONObject odata = responseJsonObject.getJSONObject(Key.JSON_OBJECT_DATA);

            if (odata.has(Key.JSON_RESULT_CODE))
                hashMap.put(Key.JSON_RESULT_CODE, Integer.parseInt(odata.getString(Key.JSON_RESULT_CODE)));

            if (odata.has(Key.JSON_RESULT_MESSAGE))
                hashMap.put(Key.JSON_RESULT_MESSAGE, odata.getString(Key.JSON_RESULT_MESSAGE));

            if (odata.has(Key.JSON_REFERENCE_KEY))
                hashMap.put(Key.JSON_REFERENCE_KEY, odata.getString(Key.JSON_REFERENCE_KEY));

            if (odata.has(Key.JSON_EXPIRE_DATE))
                hashMap.put(Key.JSON_EXPIRE_DATE, odata.getString(Key.JSON_EXPIRE_DATE));
        }

        return hashMap;
    }

    // Posts the JSON as a UTF-8 body and parses the whole reply as a single JSON object.
    private JSONObject sendRequest(String postUrl, JSONObject jsonObject) throws JSONException, IOException
    {
        StringBuilder stringBuilder = new StringBuilder();
        URL url = new URL(postUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Every request setting must come before getOutputStream, which opens the connection;
        // setDoOutput is what permits writing a body.
        urlConnection.setDoOutput(true);

        urlConnection.setRequestMethod("POST");

        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        OutputStream outputStream = urlConnection.getOutputStream();
        outputStream.write(jsonObject.toString().getBytes("UTF-8"));

        outputStream.flush();

        // getInputStream sends the request and waits for the reply. For an error status it throws
        // IOException instead of returning the error body.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

        String line;
        while ((line = bufferedReader.readLine()) != null)
        {
            // Dropping line breaks leaves the JSON parsing the same, because raw newlines can only
            // appear as whitespace between tokens.
            stringBuilder.append(line);
        }

        // An empty or non-object body throws JSONException.
        return new JSONObject(stringBuilder.toString());
    }

    //Key Class
    static class Key
    {
        /**
         * Names of the stored preferences. Renaming one leaves the values already saved under the
         * old name unread.
         */
        static final String PELVATIA_CODE = "PELVATIA_CODE";
        static final String HONEYWELL_CODE = "HONEYWELL_CODE";
        static final String CHECK_DATE = "CHECK_DATE";
        static final String EXPIRE_DATE = "EXPIRE_DATE";
        static final String STATUS = "STATUS";
        static final String PERIOD = "PERIOD";

        /**
         * Field names for the request body that activate sends.
         */
        static final String JSON_ACTIVATION_CODE = "activationCode";
        static final String JSON_DEVICE_ID = "deviceId";
        static final String JSON_APP_NAME = "appName";
        static final String JSON_APP_VERSION = "appVersion";
        static final String JSON_OS_NAME = "osName";
        static final String JSON_OS_VERSION = "osVersion";

        /**
         * Field names that activate reads from the reply, and also the keys of the map it returns.
         * JSON_OBJECT_DATA names the nested object that holds code, codeMsg, refKey and the expiry
         * field.
         */
        static final String JSON_YES_NO = "yn";
        static final String JSON_RESULT_MESSAGE = "codeMsg";
        static final String JSON_OBJECT_DATA = "odata";
        static final String JSON_RESULT_CODE = "code";
        static final String JSON_REFERENCE_KEY = "refKey";
        static final String JSON_EXPIRE_DATE = "expriedYymmdd";
        static final String JSON_MESSAGE = "msg";
    }

    // Numeric result codes. activate stores the parsed odata code in its map as an Integer under
    // Key.JSON_RESULT_CODE.
    static class ResultCode
    {
        static final int ACTIVATION_SUCCESS = 1000;
        static final int ACTIVATION_EXPIRED_CODE = 1001;
        static final int ACTIVATION_INVALID_CODE = 1002;
        static final int ACTIVATION_EXCEEDED_INSTALL_COUNT = 1003;
        static final int ACTIVATION_PAYMENT_ERROR = 1004;
        static final int ACTIVATION_INSUFFICIENT_LICENSE = 1005;
        static final int ACTIVATION_DISABLED_DEVICE = 1006;
        static final int ACTIVATION_INVALID_REQUEST_DATA = 1100;
    }

    // Holds one AES-128 key for CBC with PKCS7 padding under a fixed alias in AndroidKeyStore.
    // TargetApi only informs lint; the SDK_INT checks in each method keep keystore calls off
    // devices below API 23, where encrypt and decrypt return their input unchanged. Every
    // exception is printed and swallowed, so a failure shows only as an empty result.
    @TargetApi(Build.VERSION_CODES.M)
    private static class AESKeyStoreHelper
    {
        //AES encryption을 위한 BlockMode, PaddingMode 지정시 반드시 설정할 IV
        private static final byte[] IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        private static final String KEYSTORE_TYPE = "AndroidKeyStore";
        private static final String ALIAS = "SoftwareDecoderActivation";

        private static final int AES_KEY_SIZE = 128;

        /**
         * Generates the key only when the alias is absent, so repeated calls reuse one key. The
         * key persists in AndroidKeyStore across app restarts, which keeps stored ciphertext
         * decryptable.
         */
        private static void init()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);

                    if (!keyStore.containsAlias(ALIAS))
                    {
                        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_TYPE);

                        // The block mode and padding here must match the "AES/CBC/PKCS7Padding"
                        // transformation used in encrypt and decrypt, or cipher init fails.
                        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setKeySize(AES_KEY_SIZE)
                                .setRandomizedEncryptionRequired(false)
                                .setUserAuthenticationRequired(false)
                                .build();

                        keyGenerator.init(keyGenParameterSpec);

                        keyGenerator.generateKey();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (CertificateException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchProviderException e)
                {
                    e.printStackTrace();
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns Base64 text wrapped per Base64.DEFAULT with a trailing newline, which decrypt's
         * Base64.decode ignores. An empty result means failure.
         */
        private static String encrypt(String data)
        {
            String encryptedString = STR_EMPTY;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);

                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
                    // If init has not created the key, getEntry returns null and this line throws
                    // NullPointerException, which none of the catches below handle.
                    SecretKey secretKey = secretKeyEntry.getSecretKey();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));

                    byte[] encryptedBytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

                    encryptedString = Base64.encodeToString(encryptedBytes,Base64.DEFAULT);
                }
                catch (InvalidKeyException e)
                {
                    e.printStackTrace();
                }
                catch (UnrecoverableEntryException e)
                {
                    e.printStackTrace();
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (CertificateException e)
                {
                    e.printStackTrace();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e)
                {
                    e.printStackTrace();
                }
                catch (BadPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                encryptedString = data;
            }

            return encryptedString;
        }

        /**
         * Reverses encrypt. Any failure, such as text that was not produced with the current key,
         * yields an empty string instead of an exception.
         */
        private static String decrypt(String encryptedString)
        {
            String data = STR_EMPTY;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);

                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));

                    // getBytes uses the default charset, which gives the same bytes here because
                    // Base64 text is ASCII.
                    byte[] encryptedBytes = Base64.decode(encryptedString.getBytes(), Base64.DEFAULT);
                    data = new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
                }
                catch (InvalidKeyException e)
                {
                    e.printStackTrace();
                }
                catch (UnrecoverableEntryException e)
                {
                    e.printStackTrace();
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (CertificateException e)
                {
                    e.printStackTrace();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e)
                {
                    e.printStackTrace();
                }
                catch (BadPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidAlgorithmParameterException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                data = encryptedString;
            }

            return data;
        }
    }
}
