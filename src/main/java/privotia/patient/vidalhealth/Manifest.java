/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package privotia.patient.vidalhealth;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "privotia.patient.vidalhealth.permission.C2D_MESSAGE";
	}
}
