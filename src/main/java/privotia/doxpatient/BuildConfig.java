package privotia.doxpatient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "privotia.patient.vidalhealth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "VidalHealthPatient";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "1.2.5";
}
