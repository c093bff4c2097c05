/*
 * Shared string property keys for user identity attributes: identity claims and a language
 * setting.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.property.StringProperty;

/**
 * Utility class for UserIdentity properties.
 */
public class UserIdentityPropertyUtils {

    /**
     * The private constructor blocks instantiation from outside, since the class holds only
     * constants.
     */
    private UserIdentityPropertyUtils() {
    }

    // Identity claims
    public static final StringProperty PROPERTY_OID = new StringProperty("oid");
    /**
     * Each key is the literal string passed to StringProperty, such as "sub" or "display_name".
     */
    public static final StringProperty PROPERTY_SUB = new StringProperty("sub");
    public static final StringProperty PROPERTY_USERNAME = new StringProperty("username");
    public static final StringProperty PROPERTY_EMAIL = new StringProperty("email");
    public static final StringProperty PROPERTY_DISPLAY_NAME = new StringProperty("display_name");

    // Language/locale
    public static final StringProperty PROPERTY_LANGUAGE = new StringProperty("language");
}
