/*
 * Document type data returned by getVideoIDType; Lombok @Data generates accessors, equals,
 * hashCode and toString for its fields.
 */
package eu.wellevex.sdklite.video.contract.dto.domain;

import lombok.Data;

@Data
public class IDType {

    int id;

    String country;
    String countryName;
    DocumentType type;

    // String with a user friendly name
    String name;

    Integer scanWidth;

    public enum DocumentType {
        IdCard,
        Passport,
        DriverLicense,
        Visa,
    }

}
