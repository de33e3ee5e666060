/*
 * Robolectric tests of UserProfile's persistence through ProfileBase, and of its validity, version
 * hooks and equality. Every test works on the "UserProfile" entry in the "nornera_profiles" file:
 * storage() reads that file directly, and StoredVersion writes records of other versions there for
 * a UserProfile to restore.
 */
package com.nornera.android.core.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.core.private_.ProfileBase;
import com.nornera.android.core.profile.UserProfile.Gender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Set at 08:00, so adding ten hours later stays on the same day.
   */
  private final Date birthDate = new GregorianCalendar(1990, 0, 2, 8, 0).getTime();

  @Test
  public void keepsASavedProfile()
  {
    UserProfile profile = new UserProfile(Gender.FEMALE, birthDate);
    assertTrue(profile.save(context));

    assertEquals(profile, UserProfile.getSavedProfile(context));
    assertTrue(profile.isSaved(context));
    // The stored text must show neither the gender word nor the birth year in plain form, which
    // holds when the record is encrypted.
    String stored = storage().getString("UserProfile", "");
    assertFalse(stored.contains("feminine") || stored.contains("1990"));
    // The first clear removes the entry and returns true; the second finds nothing, so it returns
    // false.
    assertTrue(UserProfile.clearSavedProfile(context));
    assertNull(UserProfile.getSavedProfile(context));
    assertFalse(UserProfile.clearSavedProfile(context));
  }

  @Test
  public void validNeedsGenderBirthdateOrFullAgeRange()
  {
    assertFalse(new UserProfile().isValid());
    // An age range of 18 to 0, or a birth date one day ahead (86400000 ms), is invalid; a range of
    // 18 to 30, or a gender alone, is valid.
    assertFalse(new UserProfile(Gender.UNDEFINED, 18, 0).isValid());
    assertFalse(new UserProfile(Gender.UNDEFINED, new Date(System.currentTimeMillis() + 86400000L)).isValid());
    assertTrue(new UserProfile(Gender.UNDEFINED, 18, 30).isValid());
    assertTrue(new UserProfile(Gender.MALE, null).isValid());
  }

  @Test
  public void storedRecordOfAnotherVersionReachesItsHook()
  {
    final List<String> hooks = new ArrayList<>();
    UserProfile reader = new UserProfile()
    {
      @Override
      protected void onUpgrade(int newVersion, String oldVersion)
      {
        hooks.add("upgrade to " + newVersion);
      }

      @Override
      protected void onDowngrade(int oldVersion, String newVersion)
      {
        hooks.add("downgrade to " + oldVersion);
      }
    };
    // Stored version 1 is above the reader's version, so restore calls onDowngrade; then -1 is
    // below it, so onUpgrade follows. Both calls get the reader's version, 0, and both restores
    // succeed because the empty data object still parses.
    assertTrue(new StoredVersion(1).save(context));
    assertTrue(reader.restore(context));
    assertTrue(new StoredVersion(-1).save(context));
    assertTrue(reader.restore(context));
    assertEquals(Arrays.asList("downgrade to 0", "upgrade to 0"), hooks);
  }

  @Test
  public void unreadableStoredDataIsNoProfile()
  {
    // A value that save did not produce cannot be read back, so getSavedProfile returns null
    // rather than throwing.
    storage().edit().putString("UserProfile", "bm90IGEgcHJvZmlsZQ==").commit();
    assertNull(UserProfile.getSavedProfile(context));
  }

  @Test
  public void equalityAgainstMissingValues()
  {
    assertTrue(new UserProfile(Gender.MALE, null).save(context));
    // A stored profile without a birth date does not count as saved for a profile that has one.
    assertFalse(new UserProfile(Gender.MALE, birthDate).isSaved(context));

    Date evening = new Date(birthDate.getTime() + 10 * 3600000L);
    // Times ten hours apart on the same day give equal hashes.
    assertEquals(new UserProfile(Gender.MALE, birthDate).hashCode(), new UserProfile(Gender.MALE, evening).hashCode());
    assertEquals(Gender.UNDEFINED, Gender.genderFromValue(null));
  }

  private SharedPreferences storage()
  {
    // Written as a literal because ProfileBase.PREFERENCES is package-private and this test is in
    // another package.
    return context.getSharedPreferences("nornera_profiles", Context.MODE_PRIVATE);
  }

  /**
   * An empty profile stored under UserProfile's name by another version.
   */
  private static class StoredVersion extends ProfileBase
  {
    StoredVersion(int version)
    {
      // Cryptography is on, as for the reader, so the reader's restore can decrypt this record.
      super(version, true);
    }

    @Override
    public JSONObject parseToJSON()
    {
      return new JSONObject();
    }

    @Override
    public void parseFromJSON(JSONObject json)
    {
    }

    @Override
    protected void onUpgrade(int newVersion, String oldVersion)
    {
    }

    @Override
    protected void onDowngrade(int oldVersion, String newVersion)
    {
    }

    @Override
    public String getUniqueName()
    {
      return "UserProfile";
    }
  }
}
