/*
 * Persists a subclass's state as one JSON record {"version", "data"} under getUniqueName(), in a
 * single private preferences file that every profile shares. save wraps the object from
 * parseToJSON. restore unwraps it, calls onUpgrade or onDowngrade when the stored version differs
 * from this one, and then always passes "data" to parseFromJSON. With cryptography enabled, the
 * record text is sealed with AES/CBC under the key from cipher, with a fresh IV in front and the
 * whole Base64-encoded. save, restore and clear report failure as false and never throw.
 */
package com.nornera.android.core.private_;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A profile kept in private SharedPreferences as {version, data} under its unique name, encrypted
 * with AES when cryptography is enabled.
 */
public abstract class ProfileBase implements Serializable
{
  /**
   * Every profile shares this file, so two subclasses with the same unique name overwrite each
   * other's record.
   */
  static final String PREFERENCES = "nornera_profiles";
  /**
   * AES blocks are 16 bytes, so a CBC IV is 16 bytes; encrypt writes the IV at this offset and
   * decrypt splits the bytes there.
   */
  private static final int IV_LENGTH = 16;

  private final int version;
  private final boolean cryptographyEnabled;

  protected ProfileBase(int version, boolean cryptographyEnabled)
  {
    this.version = version;
    this.cryptographyEnabled = cryptographyEnabled;
  }

  public abstract JSONObject parseToJSON() throws ProfileException;

  public abstract void parseFromJSON(JSONObject json) throws ProfileException;

  protected abstract void onUpgrade(int newVersion, String oldVersion);

  protected abstract void onDowngrade(int oldVersion, String newVersion);

  public abstract String getUniqueName();

  public boolean save(Context context)
  {
    try {
      // Any exception from parseToJSON, the JSON building or encrypt is caught below and becomes
      // false; commit writes synchronously and returns whether it succeeded.
      String record = new JSONObject().put("version", version).put("data", parseToJSON()).toString();
      return preferences(context).edit()
                                 .putString(getUniqueName(), cryptographyEnabled ? encrypt(context, record) : record)
                                 .commit();
    } catch (Exception e) {
      return false;
    }
  }

  public boolean restore(Context context)
  {
    String stored = preferences(context).getString(getUniqueName(), null);
    // Nothing is stored under this name, so restore returns false and neither hook nor
    // parseFromJSON runs.
    if (stored == null) {
      return false;
    }
    try {
      String text = cryptographyEnabled ? decrypt(context, stored) : stored;
      JSONObject record = new JSONObject(text);
      int storedVersion = record.getInt("version");
      // Both hooks receive this profile's version and the whole decrypted record text, not just
      // "data"; an equal version calls neither. Parsing follows either way, and a runtime
      // exception from a hook or from parseFromJSON yields false.
      if (storedVersion < version) {
        onUpgrade(version, text);
      } else if (storedVersion > version) {
        onDowngrade(version, text);
      }
      parseFromJSON(record.getJSONObject("data"));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // true only when a stored copy was removed
  public boolean clear(Context context)
  {
    SharedPreferences preferences = preferences(context);
    // The contains check makes clearing an absent name return false without an edit.
    return preferences.contains(getUniqueName()) && preferences.edit().remove(getUniqueName()).commit();
  }

  private static SharedPreferences preferences(Context context)
  {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static String encrypt(Context context, String text) throws Exception
  {
    byte[] iv = new byte[IV_LENGTH];
    // A new random IV on each save means saving the same record twice stores different text.
    new SecureRandom().nextBytes(iv);
    byte[] sealed = cipher(context, Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
    // The layout is IV then ciphertext: a 20-byte record pads to 32 bytes under PKCS5, giving 16 +
    // 32 = 48 bytes before Base64.
    byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
    System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  private static String decrypt(Context context, String stored) throws Exception
  {
    // Malformed Base64, a different key or bad padding throws here, and restore turns that into
    // false.
    byte[] in = Base64.decode(stored, Base64.NO_WRAP);
    return new String(cipher(context, Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH))
                          .doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
  }

  // the key comes from the app's package name and the device's ANDROID_ID
  private static Cipher cipher(Context context, int mode, byte[] iv) throws Exception
  {
    // Because the key depends on ANDROID_ID, a record copied from another device fails to decrypt
    // and restore returns false.
    String seed = context.getPackageName()
                  + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // SHA-256 yields 32 bytes, so this is an AES-256 key.
    byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher;
  }
}
