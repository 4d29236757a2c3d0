// Stand-in for the Android client info value type of Google's transport-backend-cct library in its
// shortened-name form (com.google.android.datatransport.cct.f.a), which the served library (3.1.8)
// no longer has: the accessors and the builder that its value class c implements.
package com.google.android.datatransport.cct.f;

import androidx.annotation.Nullable;

public abstract class a {

	/** Application build. */
	@Nullable
	public abstract String b();

	/** Country. */
	@Nullable
	public abstract String c();

	/** Device. */
	@Nullable
	public abstract String d();

	/** Fingerprint. */
	@Nullable
	public abstract String e();

	/** Hardware. */
	@Nullable
	public abstract String f();

	/** Locale. */
	@Nullable
	public abstract String g();

	/** Manufacturer. */
	@Nullable
	public abstract String h();

	/** MCC and MNC. */
	@Nullable
	public abstract String i();

	/** Model. */
	@Nullable
	public abstract String j();

	/** OS build. */
	@Nullable
	public abstract String k();

	/** Product. */
	@Nullable
	public abstract String l();

	/** SDK version. */
	@Nullable
	public abstract Integer m();

	/** Builder; each setter shares its letter with the accessor it fills, and a() builds. */
	public abstract static class a_2 {

		public abstract a a();

		public abstract a_2 b(@Nullable String applicationBuild);

		public abstract a_2 c(@Nullable String country);

		public abstract a_2 d(@Nullable String device);

		public abstract a_2 e(@Nullable String fingerprint);

		public abstract a_2 f(@Nullable String hardware);

		public abstract a_2 g(@Nullable String locale);

		public abstract a_2 h(@Nullable String manufacturer);

		public abstract a_2 i(@Nullable String mccMnc);

		public abstract a_2 j(@Nullable String model);

		public abstract a_2 k(@Nullable String osBuild);

		public abstract a_2 l(@Nullable String product);

		public abstract a_2 m(@Nullable Integer sdkVersion);
	}
}
