package fr.obrinor.jdcaptcha;

/** 
 * Classes définies dans le AndroidManifest.xml
 */
public final class Manifest {
	/**
	 * Permission name declared for C2D messaging; it must match the manifest entry.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "fr.obrinor.jdcaptcha.permission.C2D_MESSAGE";
	}
}
