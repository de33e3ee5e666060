package com.nornera.android.core.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nornera.android.core.private_.ProfileBase;
import com.nornera.android.core.private_.ProfileException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows to tag UserProfile based on gender, age and birthdate.
 *
 * @see ProfileBase
 */

public class UserProfile extends ProfileBase
{

  private static final String UNIQUE_NAME = "UserProfile";
  private static final int VERSION = 0;

  private static final long serialVersionUID = -1436729049804573382L;

  private static final String VALUE_GENDER_MALE = "masculine";
  private static final String VALUE_GENDER_FEMALE = "feminine";
  private static final String VALUE_GENDER_UNDEFINED = "undefined";

  private static final boolean CRYPTOGRAPHY_ENABLED = true;

  public static final int AGE_UNDEFINED = 0;

  /**
   * One shared SimpleDateFormat is used by every instance for formatting, parsing and equality,
   * and SimpleDateFormat keeps mutable state, so calls on it from several threads at once can
   * interfere.
   */
  private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM/dd/yyyy",
                                                                           Locale.ENGLISH);

  private Date birthDate;
  private Gender gender;
  private int minAge;
  private int maxAge;

  /**
   * Constructor for creating an empty UserProfile
   */
  public UserProfile()
  {
    this(Gender.UNDEFINED, null, AGE_UNDEFINED, AGE_UNDEFINED);
  }

  /**
   * Constructor for creating a UserProfile based on birthdate and gender
   *
   * @param gender    Gender enum type.
   * @param birthDate Date type.
   */
  public UserProfile(Gender gender, @Nullable Date birthDate)
  {
    this(gender, birthDate, AGE_UNDEFINED, AGE_UNDEFINED);
  }

  /**
   * Constructor for creating a UserProfile based on minimum and maximum age and gender
   *
   * @param gender Gender enum type.
   * @param minAge Minimum age we want to target.
   * @param maxAge Maximum age we want to target.
   */
  public UserProfile(Gender gender, int minAge, int maxAge)
  {
    this(gender, null, minAge, maxAge);
  }

  /**
   * Basic Constructor
   *
   * @param gender    Gender enum type. See {@link Gender}
   * @param birthDate Date type.
   * @param minAge    Minimum age we want to target.
   * @param maxAge    Maximum age we want to target.
   */
  private UserProfile(Gender gender, @Nullable Date birthDate, int minAge, int maxAge)
  {
    super(VERSION, CRYPTOGRAPHY_ENABLED);
    setGender(gender);
    setBirthDate(birthDate);
    setAgeRange(minAge, maxAge);
  }

  /**
   * Returns the UserProfile if one has already been saved.
   *
   * @param context An Application or Activity Context.
   * @return Returns a UserProfile if a previous UserProfile has already been stored on the
   * storage, or null otherwise.
   */
  @Nullable
  public static UserProfile getSavedProfile(Context context)
  {
    UserProfile userProfile = new UserProfile();
    return userProfile.restore(context) ? userProfile : null;
  }

  /**
   * Clears a stored UserProfile.
   *
   * @param context An Application or Activity Context.
   * @return Returns true if the stored UserProfile was cleared or false otherwise.
   */
  public static boolean clearSavedProfile(Context context)
  {
    return new UserProfile().clear(context);
  }

  /**
   * Returns the birthdate, if it is set.
   *
   * @return The Date, only if it is set or null otherwise.
   */
  @Nullable
  public Date getBirthdate()
  {
    return birthDate;
  }

  /**
   * Returns the birthdate formatted as MM/dd/yyyy. The birthdate has to be set.
   *
   * @return The formatted Date MM/dd/yyyy.
   */
  public String getFormattedBirthDate()
  {
    return sDateFormat.format(birthDate);
  }

  /**
   * Allows to change the Birthdate of the current UserProfile.
   *
   * @param birthDate The new birthdate, use null to clear the birthdate on the UserProfile.
   */
  public void setBirthDate(@Nullable Date birthDate)
  {
    // A birthdate later than the current time is dropped to null rather than rejected, so the
    // setter never throws on a future date.
    if (birthDate != null && birthDate.getTime() > System.currentTimeMillis()) {
      this.birthDate = null;
    } else {
      this.birthDate = birthDate;
    }
  }

  /**
   * Returns the selected Gender of the current UserProfile.
   *
   * @return The Gender on this UserProfile, always defined and never null.
   */
  public Gender getGender()
  {
    return gender;
  }

  /**
   * Allows you to change the Gender on this UserProfile.
   *
   * @param gender The new Gender on this UserProfile, null is automatically replaced with {@link
   *               Gender#UNDEFINED}
   */
  public void setGender(Gender gender)
  {
    this.gender = gender == null ? Gender.UNDEFINED : gender;
  }

  /**
   * Allows you to set a range of age we want to target on this UserProfile.
   *
   * @param minAge The minimum age.
   * @param maxAge The maximum age.
   */
  public void setAgeRange(int minAge, int maxAge)
  {
    // Negative ages are clamped to 0, which equals AGE_UNDEFINED; for example setAgeRange(-5, 30)
    // stores 0 and 30. The order of min and max is not checked.
    this.minAge = Math.max(0, minAge);
    this.maxAge = Math.max(0, maxAge);
  }

  public int getMinAge()
  {
    return minAge;
  }

  public int getMaxAge()
  {
    return maxAge;
  }

  @Override
  public JSONObject parseToJSON() throws ProfileException
  {
    JSONObject json = new JSONObject();
    try {

      // Only defined fields are written, so an empty profile serializes to an empty object, and
      // parseFromJSON maps each absent key back to its default.
      if (birthDate != null) {
        json.put("birthdate", getFormattedBirthDate());
      }

      if (gender != null && gender != Gender.UNDEFINED) {
        json.put("gender", gender.getValue());
      }

      if (minAge > 0) {
        json.put("min_age", minAge);
      }

      if (maxAge > 0) {
        json.put("max_age", maxAge);
      }

    } catch (JSONException e) {
      throw new ProfileException("UserProfile mapping has failed", e);
    }
    return json;
  }

  @Override
  public void parseFromJSON(JSONObject json) throws ProfileException
  {
    try {

      // Absent ages read back as 0, and the values are not clamped as setAgeRange does, so a
      // negative stored age survives a round trip.
      minAge = json.optInt("min_age", AGE_UNDEFINED);
      maxAge = json.optInt("max_age", AGE_UNDEFINED);

      if (json.has("birthdate")) {
        birthDate = sDateFormat.parse(json.getString("birthdate"));
      } else {
        birthDate = null;
      }

      if (json.has("gender")) {
        // Any gender string other than the two known values, including "undefined", becomes
        // UNDEFINED.
        gender = Gender.genderFromValue(json.getString("gender"));
      } else {
        gender = Gender.UNDEFINED;
      }

    } catch (JSONException | ParseException e) {
      throw new ProfileException(e.getMessage(), e);
    }
  }

  @Override
  public boolean save(Context context)
  {
    return super.save(context);
  }

  @Override
  public boolean restore(Context context)
  {
    return super.restore(context);
  }

  @Override
  public boolean clear(Context context)
  {
    // Fields are reset only when the stored copy was actually removed, so a failed clear leaves
    // this object unchanged.
    boolean cleared = super.clear(context);

    if (cleared) {
      birthDate = null;
      gender = Gender.UNDEFINED;
      minAge = AGE_UNDEFINED;
      maxAge = AGE_UNDEFINED;
    }

    return cleared;
  }

  @Override
  protected void onUpgrade(int newVersion, String oldVersion)
  {

  }

  @Override
  protected void onDowngrade(int oldVersion, String newVersion)
  {

  }

  /**
   * Checks whether the current UserProfile is already saved.
   *
   * @param context An Application or Activity Context.
   * @return true if the stored UserProfile is equal to this one or false otherwise.
   */
  public boolean isSaved(Context context)
  {
    // Equality compares birthdates at day precision, so a profile whose date differs from the
    // stored one only in time of day still counts as saved; a missing saved profile gives false.
    return equals(getSavedProfile(context));
  }

  /**
   * Checks whether the current UserProfile is valid, meaning that it includes valid user data to
   * be sent.
   *
   * @return Whether it is valid.
   */
  public boolean isValid()
  {
    // An age range counts only when both bounds are positive; a single bound alone does not make
    // the profile valid.
    return (birthDate != null || gender != Gender.UNDEFINED || (minAge > 0 && maxAge > 0));
  }

  /**
   * The UserProfile representation as string with the format: [Birthdate:{birthdate}]
   * [Gender:{genderType}] [Age Range:{minAge}-{maxAge}]
   */
  @Override
  public String toString()
  {
    String pattern = "[Birthdate:%s] [Gender:%s] [Age Range:%s-%s]";
    return String.format(Locale.US, pattern, birthDate != null ? sDateFormat.format(birthDate) :
        null, gender, minAge, maxAge);
  }

  /**
   * Dates are compared by their MM/dd/yyyy text, so times on the same calendar day are equal. Both
   * arguments must be non-null.
   */
  private boolean compareDates(Date date1, Date date2)
  {
    return sDateFormat.format(date1).equals(sDateFormat.format(date2));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    UserProfile that = (UserProfile) o;

    if (birthDate != null ? that.birthDate == null || !compareDates(birthDate, that.birthDate)
                          : that.birthDate != null) {
      return false;
    }
    if (gender != that.gender) { return false; }
    if (minAge != that.minAge) { return false; }
    return maxAge == that.maxAge;

  }

  @Override
  public int hashCode()
  {
    // Hashes the day, as equals compares it.
    int result = birthDate != null ? sDateFormat.format(birthDate).hashCode() : 0;
    result = 31 * result + minAge;
    result = 31 * result + maxAge;
    result = 31 * result + (gender != null ? gender.hashCode() : 0);
    return result;
  }

  @Override
  public String getUniqueName()
  {
    return UNIQUE_NAME;
  }

  /**
   * The Gender values
   */
  public enum Gender
  {
    /**
     * Male
     */
    MALE(VALUE_GENDER_MALE),
    /**
     * Female
     */
    FEMALE(VALUE_GENDER_FEMALE),
    /**
     * Undefined gender
     */
    UNDEFINED(VALUE_GENDER_UNDEFINED);

    private final String value;

    Gender(String value)
    {
      this.value = value;
    }

    /**
     * Parses the given string to a Gender type
     *
     * @param masculineOrFeminine A string specified for masculine(male) or feminine(female)
     *                            values.
     * @return Returns a Gender type on the given string parameter, or {@link Gender#UNDEFINED} if
     * the string parameter is not valid.
     */
    public static Gender genderFromValue(String masculineOrFeminine)
    {
      switch (String.valueOf(masculineOrFeminine)) {
        case VALUE_GENDER_MALE:
          return MALE;
        case VALUE_GENDER_FEMALE:
          return FEMALE;
      }
      return UNDEFINED;
    }

    public String getValue()
    {
      return value;
    }

    @Override
    public String toString()
    {
      return value;
    }
  }

}
