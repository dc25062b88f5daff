/*
 * Sets up Realm once per process. It initializes the library and sets a default configuration at
 * schema version 8 that allows UI-thread reads and writes and has a migration that upgrades older
 * stores step by step. It also registers the objectId fields of CreditCard and Trip with
 * PrimaryKeyFactory. Code calling Realm.getDefaultInstance depends on init having run first.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

public class DataManager {
    /**
     * Read and set only inside the synchronized init, so calls after the first return at once.
     */
    private static boolean sInitialized;

    public synchronized static void init(Context context) {
        if (sInitialized) return;

        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(8)
                .migration(new Migration())
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .build());
        PrimaryKeyFactory.getInstance()
                .manage(CreditCard.class, "objectId")
                .manage(Trip.class, "objectId");
        sInitialized = true;
    }

    private static class Migration implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // DynamicRealm exposes an editable schema
            RealmSchema schema = realm.getSchema();

            // A store at any version below 5 gets all these Trip fields in one step and is then
            // treated as version 5.
            if (oldVersion < 5) {
                schema.get("Trip")
                        .addField("cancelable", Boolean.class)
                        .addField("app_Version", int.class)
                        .addField("app_PayByCC_Brand", String.class)
                        .addField("app_PrePaymentFeePercent", double.class)
                        .addRealmObjectField("app_PrePaymentCreditCard", realm.getSchema().get("CreditCard"))
                        .addField("app_PrePaymentCC_Last4", String.class)
                        .addField("app_PrePaymentCC_ObjectID", Long.class)
                        .addField("app_PrePaymentID", String.class)
                        .addField("app_PrePaymentAmount", double.class)
                        .addField("paidFee", Double.class)
                        .addField("paidFeePercent", Double.class)
                        .addField("paidCC_Last4", String.class);
                oldVersion = 5;
            }

            // Each later step runs only for its exact version and then raises oldVersion, so the
            // steps chain: a version-5 store passes through every block that follows.
            if (oldVersion == 5) {
                schema.get("Driver")
                        .addField("vehicleColor", String.class)
                        .addField("vehicleModel", String.class);
                oldVersion = 6;
            }

            if (oldVersion == 6) {
                // Dropping previousDriver discards any data stored in it.
                schema.get("Trip")
                        .removeField("previousDriver");
                oldVersion = 7;
            }

            // Adds zip to CreditCard for stores at version 7, the step before the configured
            // version 8.
            if (oldVersion == 7) {
                schema.get("CreditCard")
                        .addField("zip", String.class)
                ;
            }
        }
    }
}
