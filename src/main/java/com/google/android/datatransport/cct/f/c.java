/*
 * Immutable value holding twelve nullable Android client fields, an SDK version Integer and eleven
 * strings such as model, locale and mccMnc, exposed through the single-letter accessors of a. The
 * nested builder b collects values with chained setters, and its a() copies them into a new c
 * through the private constructor. equals, hashCode and toString all walk the fields in the same
 * order, so two instances with equal field values compare equal and hash alike. Any field may be
 * null at every stage; nothing is validated.
 */
package com.google.android.datatransport.cct.f;

import androidx.annotation.Nullable;

final class c extends a {

    /**
     * Fields are final and set once in the constructor; each is null when the builder left it
     * unset or was given null.
     */
    private final Integer sdkVersion;
    private final String model;
    private final String hardware;
    private final String device;
    private final String product;
    private final String osBuild;
    private final String manufacturer;
    private final String fingerprint;
    private final String locale;
    private final String country;
    private final String mccMnc;
    private final String applicationBuild;

    /**
     * Private, so instances come from b.a(); arguments are stored as given, in field order.
     */
    private c(
            Integer sdkVersion,
            String model,
            String hardware,
            String device,
            String product,
            String osBuild,
            String manufacturer,
            String fingerprint,
            String locale,
            String country,
            String mccMnc,
            String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    /**
     * Accessor letters follow the field names alphabetically: b is applicationBuild, c country, d
     * device, and so on through m sdkVersion; the builder setters use the same letters.
     */
    @Nullable
    @Override
    public String b() {
        return applicationBuild;
    }

    @Nullable
    @Override
    public String c() {
        return country;
    }

    @Nullable
    @Override
    public String d() { return device; }

    @Nullable
    @Override
    public String e() { return fingerprint; }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any a, not only c, and reads the other side through its accessors, so a
        // different subclass holding the same values is equal.
        if (o instanceof a) {
            a that = (a) o;
            // Each field check is null-safe: null matches only null, otherwise this side's
            // equals() decides; the && chain stops at the first mismatch.
            return (this.sdkVersion == null ? that.m() == null : this.sdkVersion.equals(that.m()))
                    && (this.model == null ? that.j() == null : this.model.equals(that.j()))
                    && (this.hardware == null ? that.f() == null : this.hardware.equals(that.f()))
                    && (this.device == null ? that.d() == null : this.device.equals(that.d()))
                    && (this.product == null ? that.l() == null : this.product.equals(that.l()))
                    && (this.osBuild == null ? that.k() == null : this.osBuild.equals(that.k()))
                    && (this.manufacturer == null ? that.h() == null : this.manufacturer.equals(that.h()))
                    && (this.fingerprint == null ? that.e() == null : this.fingerprint.equals(that.e()))
                    && (this.locale == null ? that.g() == null : this.locale.equals(that.g()))
                    && (this.country == null ? that.c() == null : this.country.equals(that.c()))
                    && (this.mccMnc == null ? that.i() == null : this.mccMnc.equals(that.i()))
                    && (this.applicationBuild == null ? that.b() == null : this.applicationBuild.equals(that.b()));
        }
        // Null and objects that are not an a end here.
        return false;
    }

    @Nullable
    @Override
    public String f() {
        return hardware;
    }

    @Nullable
    @Override
    public String g() { return locale; }

    @Nullable
    @Override
    public String h() {
        return manufacturer;
    }

    @Override
    public int hashCode() {
        // Seed 1; for each field, in the equals order, multiply by 1000003 and then XOR in the
        // field's hash, with null counted as 0; int overflow wraps silently. Example: sdkVersion 5
        // gives 1 * 1000003 = 1000003, then 1000003 ^ 5 = 1000006 before the model step. Because
        // each step multiplies before mixing, swapping two field values generally changes the
        // result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (sdkVersion == null) ? 0 : sdkVersion.hashCode();
        h$ *= 1000003;
        h$ ^= (model == null) ? 0 : model.hashCode();
        h$ *= 1000003;
        h$ ^= (hardware == null) ? 0 : hardware.hashCode();
        h$ *= 1000003;
        h$ ^= (device == null) ? 0 : device.hashCode();
        h$ *= 1000003;
        h$ ^= (product == null) ? 0 : product.hashCode();
        h$ *= 1000003;
        h$ ^= (osBuild == null) ? 0 : osBuild.hashCode();
        h$ *= 1000003;
        h$ ^= (manufacturer == null) ? 0 : manufacturer.hashCode();
        h$ *= 1000003;
        h$ ^= (fingerprint == null) ? 0 : fingerprint.hashCode();
        h$ *= 1000003;
        h$ ^= (locale == null) ? 0 : locale.hashCode();
        h$ *= 1000003;
        h$ ^= (country == null) ? 0 : country.hashCode();
        h$ *= 1000003;
        h$ ^= (mccMnc == null) ? 0 : mccMnc.hashCode();
        h$ *= 1000003;
        h$ ^= (applicationBuild == null) ? 0 : applicationBuild.hashCode();
        return h$;
    }

    @Nullable
    @Override
    public String i() { return mccMnc; }

    @Nullable
    @Override
    public String j() {
        return model;
    }

    @Nullable
    @Override
    public String k() {
        return osBuild;
    }

    @Nullable
    @Override
    public String l() {
        return product;
    }

    @Nullable
    @Override
    public Integer m() {
        return sdkVersion;
    }

    @Override
    public String toString() {
        // StringBuilder.append writes a null field as the text null, so an all-null instance
        // prints sdkVersion=null, model=null and so on.
        return new StringBuilder("AndroidClientInfo{")
                .append("sdkVersion=").append(sdkVersion).append(", ")
                .append("model=").append(model).append(", ")
                .append("hardware=").append(hardware).append(", ")
                .append("device=").append(device).append(", ")
                .append("product=").append(product).append(", ")
                .append("osBuild=").append(osBuild).append(", ")
                .append("manufacturer=").append(manufacturer).append(", ")
                .append("fingerprint=").append(fingerprint).append(", ")
                .append("locale=").append(locale).append(", ")
                .append("country=").append(country).append(", ")
                .append("mccMnc=").append(mccMnc).append(", ")
                .append("applicationBuild=").append(applicationBuild)
                .append("}").toString();
    }

    /**
     * Mutable builder; every field starts null, and each setter overwrites one field and returns
     * this for chaining, so the last call for a field wins.
     */
    static final class b extends a.a_2 {


        private Integer sdkVersion;
        private String model;
        private String hardware;
        private String device;
        private String product;
        private String osBuild;
        private String manufacturer;
        private String fingerprint;
        private String locale;
        private String country;
        private String mccMnc;
        private String applicationBuild;

        /**
         * Builds from the current values without resetting them, so the builder can be reused and
         * later setter calls do not change objects already built; calling it with nothing set
         * gives an instance whose fields are all null.
         */
        @Override
        public a a() {
            return new c(
                    sdkVersion,
                    model,
                    hardware,
                    device,
                    product,
                    osBuild,
                    manufacturer,
                    fingerprint,
                    locale,
                    country,
                    mccMnc,
                    applicationBuild);
        }

        @Override
        public a.a_2 b(@Nullable String applicationBuild) {
            this.applicationBuild = applicationBuild;
            return this;
        }

        @Override
        public a.a_2 c(@Nullable String country) {
            this.country = country;
            return this;
        }

        @Override
        public a.a_2 d(@Nullable String device) {
            this.device = device;
            return this;
        }

        @Override
        public a.a_2 e(@Nullable String fingerprint) { this.fingerprint = fingerprint; return this; }

        @Override
        public a.a_2 f(@Nullable String hardware) {
            this.hardware = hardware;
            return this;
        }

        @Override
        public a.a_2 g(@Nullable String locale) { this.locale = locale; return this; }

        @Override
        public a.a_2 h(@Nullable String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        @Override
        public a.a_2 i(@Nullable String mccMnc) { this.mccMnc = mccMnc; return this; }

        @Override
        public a.a_2 j(@Nullable String model) {
            this.model = model;
            return this;
        }

        @Override
        public a.a_2 k(@Nullable String osBuild) {
            this.osBuild = osBuild;
            return this;
        }

        @Override
        public a.a_2 l(@Nullable String product) {
            this.product = product;
            return this;
        }

        /**
         * Takes a boxed Integer so the SDK version can be left null like the string fields.
         */
        @Override
        public a.a_2 m(@Nullable Integer sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

    }

}
