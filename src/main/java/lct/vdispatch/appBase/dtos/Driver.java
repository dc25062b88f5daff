package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

/**
 * Realm-persisted driver of a trip, with the vehicle. It has no primary key: each row is created
 * for its owner trip and deleted when the trip gets another driver.
 */
public class Driver extends RealmObject {

    /**
     * The trip this row was made for. A driver row is not shared, because each trip gets its own.
     */
    @Getter @Setter
    private Trip owner;

    // Server driver id and the company's own id for the driver
    @Getter @Setter private String id;
    @Getter @Setter private String localId;

    @Getter @Setter private String companyName;
    @Getter @Setter private String companyBaseLic;

    @Getter @Setter private String name;
    @Getter @Setter private String avatar;
    @Getter @Setter private String phone;

    @Getter @Setter private String vehiclePlate;
    @Getter @Setter private String vehicleName;
    @Getter @Setter private String vehicleColor;
    @Getter @Setter private String vehicleModel;
    @Getter @Setter private String vehicleThumbnail;

    /**
     * Boxed, so a driver with no known position stays null instead of reading as 0.0.
     */
    @Getter @Setter private Double lat;
    /**
     * Boxed like lat, so an unknown position stays null.
     */
    @Getter @Setter private Double lon;
}
