package com.belnozo.model.data.configuration;

/**
 * One imager (sensor) of a product, as listed in its configuration: the name shown in the image
 * capture page's sensor list and the value sent to the device as the sensor or imager ID.
 */
public class Imager {

    public String name;
    public String value;

    public Imager(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
