/*
 * Reads license rights and limits from a license.properties classpath resource and exposes them
 * both as getters and as enterprise-scoped configuration variables. Each getCurrentLicense call
 * builds a new instance, which reloads the file. The private getters turn raw entries into
 * booleans or longs, and each RoverCashVariable uses one of them as its default value. The edition
 * checks use the build flavor, not the file.
 */
package fr.zalritia.core;

import fr.zalritia.core.config.variable.RoverCashScope;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.datas.LMBLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class RoverCashLicense {

    /**
     * Flag values as stored in the file; only the exact string "1" counts as granted.
     */
    private static class StringBoolean {
        private static final String TRUE = "1";
        private static final String FALSE = "0";
    }

    /**
     * Flavor names that the edition checks compare against BuildConfig.FLAVOR.
     */
    private static class LicenseFlavors {
        private static final String ROVERCASH_STD = "rovercashStd";
        private static final String ROVERCASH_LITE = "rovercashLite";
        private static final String ROVERCASH_PRO = "rovercashPro";
        private static final String GENIUS = "genius";
    }

    /**
     * Property keys read from license.properties; the same keys name the configuration variables
     * below.
     */
    private static class Constants {
        private static final String PROPERTIES_FILE_NAME = "license.properties";

        private static final String LICENSE_NAME = "license.name";

        private static final String DOCUMENT_ALL = "license.document.all";
        private static final String FICHE_CLIENT_CARACS = "license.client.caracs";
        private static final String FICHE_CLIENT_AVOIRS = "license.client.avoirs";
        private static final String FICHE_CLIENT_HISTORIQUE = "license.client.historique";
        private static final String FICHE_ARTICLE_PRO = "license.article.fichepro";
        private static final String FICHE_ARTICLE_CREATE = "license.article.create";

        private static final String MAX_ARTICLES = "license.articles.max";
        private static final String MAX_CLIENTS = "license.clients.max";
        private static final String MAX_VENTES = "license.ventes.max";
    }

    /**
     * Loaded once per instance in the constructor, and an IOException during loading leaves it
     * empty rather than null.
     */
    private Properties props;

    private RoverCashLicense() {
        props = getLicensePropertiesFile();
    }

    /**
     * Returns a fresh instance each time, so every call rereads the properties file.
     */
    public static RoverCashLicense getCurrentLicense() {
        return new RoverCashLicense();
    }

    public String getLicenseName() {
        // Returns an empty string when the file has no license.name entry.
        return props.getProperty(Constants.LICENSE_NAME, "");
    }

    public String getFlavorName() {
        return BuildConfig.FLAVOR;
    }

    /**
     * A missing key defaults to "0", so an absent key or any value other than "1" (for example
     * "true") means not allowed.
     */
    private boolean isBaseAllDocumentsAllowed() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.DOCUMENT_ALL, StringBoolean.FALSE)
        );
    }

    private boolean isBaseFicheClientCaracsAllowed() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.FICHE_CLIENT_CARACS, StringBoolean.FALSE)
        );
    }

    private boolean isBaseFicheClientAvoirsAllowed() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.FICHE_CLIENT_AVOIRS, StringBoolean.FALSE)
        );
    }

    private boolean isBaseFicheClientHistoAllowed() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.FICHE_CLIENT_HISTORIQUE, StringBoolean.FALSE)
        );
    }

    private boolean isBaseFicheArticleProAllowed() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.FICHE_ARTICLE_PRO, StringBoolean.FALSE)
        );
    }

    /**
     * Article creation is granted only when license.article.create is exactly "1".
     */
    private boolean canBaseCreateArticles() {
        return StringUtils.equals(
                StringBoolean.TRUE,
                props.getProperty(Constants.FICHE_ARTICLE_CREATE, StringBoolean.FALSE)
        );
    }

    /**
     * Long.parseLong throws NumberFormatException for a missing key (null) or bad text; this is
     * logged and mapped to 0, so "500" gives 500 and "abc" gives 0.
     */
    private long getBaseMaxArticles() {
        long maxArticles;

        try {
            maxArticles = Long.parseLong(props.getProperty(Constants.MAX_ARTICLES));
        } catch (NumberFormatException nfe) {
            LMBLog.exception("NumberFormatException", nfe.getMessage(), nfe);
            maxArticles = 0;
        }

        return maxArticles;
    }

    /**
     * Same parsing as getBaseMaxArticles: an absent or unparsable license.ventes.max yields 0.
     */
    private long getBaseMaxVentes() {
        long maxVentes;

        try {
            maxVentes = Long.parseLong(props.getProperty(Constants.MAX_VENTES));
        } catch (NumberFormatException nfe) {
            LMBLog.exception("NumberFormatException", nfe.getMessage(), nfe);
            maxVentes = 0;
        }

        return maxVentes;
    }

    /**
     * Same rule for license.clients.max: surrounding spaces, text or an absent key all give 0
     * instead of an exception.
     */
    private long getBaseMaxClients() {
        long maxClients;

        try {
            maxClients = Long.parseLong(props.getProperty(Constants.MAX_CLIENTS));
        } catch (NumberFormatException nfe) {
            LMBLog.exception("NumberFormatException", nfe.getMessage(), nfe);
            maxClients = 0;
        }

        return maxClients;
    }

    public boolean isRoverCashLite() {
        // StringUtils.equals is null-safe and at most one edition check can match a given flavor;
        // with the rovercashStd flavor only isRoverCashStd is true.
        return StringUtils.equals(getFlavorName(), LicenseFlavors.ROVERCASH_LITE);
    }

    public boolean isRoverCashStd() {
        return StringUtils.equals(getFlavorName(), LicenseFlavors.ROVERCASH_STD);
    }

    public boolean isRoverCashPro() {
        return StringUtils.equals(getFlavorName(), LicenseFlavors.ROVERCASH_PRO);
    }

    public boolean isGenius() {
        return StringUtils.equals(getFlavorName(), LicenseFlavors.GENIUS);
    }

    private static Properties getLicensePropertiesFile() {
        Properties properties = new Properties();
        InputStream propertiesIS = null;

        try {
            // The leading slash makes the lookup absolute from the classpath root rather than
            // relative to this class's package.
            propertiesIS = RoverCashLicense.class.getResourceAsStream(
                    "/" + Constants.PROPERTIES_FILE_NAME
            );
            properties.load(propertiesIS);
        } catch (final IOException ioe) {
            LMBLog.exception("IOException", ioe.getMessage(), ioe);
            // Throws away any partly loaded entries, so a read error gives an empty set and every
            // getter falls back to its default.
            properties = new Properties();
        } finally {
            // Closes the stream however loading ended; a failure to close is only logged.
            if(null != propertiesIS){
                try {
                    propertiesIS.close();
                } catch (final IOException ioe) {
                    LMBLog.exception("IOException", ioe.getMessage(), ioe);
                }
            }
        }

        return properties;
    }

    /**
     * Configuration variables keyed by the same property names in enterprise scope. Each default
     * is computed on demand from a freshly loaded license, and castValue converts the raw stored
     * values.
     */
    public static final RoverCashVariable<Long> MAX_ARTICLES = new RoverCashVariable<Long>(
            Constants.MAX_ARTICLES,
            RoverCashScope.ENTREPRISE,
            Long.class
    ) {
        @Override
        public Long getDefaultValue() {
            // Evaluated on every default lookup, so the properties file is read each time; a
            // missing limit gives 0.
            return getCurrentLicense().getBaseMaxArticles();
        }

        @Override
        public Long castValue(final Object o) {
            return LongUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> FICHE_ARTICLE_CREATE = new RoverCashVariable<Boolean>(
            Constants.FICHE_ARTICLE_CREATE,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default is the license.article.create flag, which is false unless the value is
            // "1".
            return getCurrentLicense().canBaseCreateArticles();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> FICHE_ARTICLE_PRO = new RoverCashVariable<Boolean>(
            Constants.FICHE_ARTICLE_PRO,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default comes from license.article.fichepro, granted only for "1".
            return getCurrentLicense().isBaseFicheArticleProAllowed();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Long> MAX_CLIENTS = new RoverCashVariable<Long>(
            Constants.MAX_CLIENTS,
            RoverCashScope.ENTREPRISE,
            Long.class
    ) {
        @Override
        public Long getDefaultValue() {
            // The default is the client limit, which is 0 when the entry is missing or not a
            // number.
            return getCurrentLicense().getBaseMaxClients();
        }

        @Override
        public Long castValue(final Object o) {
            return LongUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> FICHE_CLIENT_HISTO = new RoverCashVariable<Boolean>(
            Constants.FICHE_CLIENT_HISTORIQUE,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default comes from license.client.historique, granted only for "1".
            return getCurrentLicense().isBaseFicheClientHistoAllowed();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> FICHE_CLIENT_AVOIRS = new RoverCashVariable<Boolean>(
            Constants.FICHE_CLIENT_AVOIRS,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default comes from license.client.avoirs, granted only for "1".
            return getCurrentLicense().isBaseFicheClientAvoirsAllowed();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> FICHE_CLIENT_CARACS = new RoverCashVariable<Boolean>(
            Constants.FICHE_CLIENT_CARACS,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default comes from license.client.caracs, granted only for "1".
            return getCurrentLicense().isBaseFicheClientCaracsAllowed();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Boolean> DOCUMENT_ALL = new RoverCashVariable<Boolean>(
            Constants.DOCUMENT_ALL,
            RoverCashScope.ENTREPRISE,
            Boolean.class
    ) {
        @Override
        public Boolean getDefaultValue() {
            // The default comes from license.document.all, granted only for "1".
            return getCurrentLicense().isBaseAllDocumentsAllowed();
        }

        @Override
        public Boolean castValue(final Object o) {
            return BooleanUtils.castValue(o);
        }
    };

    public static final RoverCashVariable<Long> MAX_VENTES = new RoverCashVariable<Long>(
            Constants.MAX_VENTES,
            RoverCashScope.ENTREPRISE,
            Long.class
    ) {
        @Override
        public Long getDefaultValue() {
            // The default is the sales limit, which is 0 when the entry is missing or not a
            // number.
            return getCurrentLicense().getBaseMaxVentes();
        }

        @Override
        public Long castValue(final Object o) {
            return LongUtils.castValue(o);
        }
    };

}
