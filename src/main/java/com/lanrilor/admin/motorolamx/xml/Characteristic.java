/*
 * Models one characteristic element of the MX XML, with a required type, an optional version, and
 * inline lists of parm children and nested characteristics, all serialized by Simple XML. The
 * private constructor means instances come only from CharacteristicBuilder. Its setters and add
 * methods return the builder so calls chain, and build copies the collected lists into the new
 * object.
 */
package com.lanrilor.admin.motorolamx.xml;

import com.lanrilor.admin.common.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An MX "characteristic" element holding parameters and nested characteristics.
 */
@Root(name = "characteristic")
public class Characteristic {
    @Attribute(name = "type")
    private final String type;

    @Attribute(name = "version", required = false)
    private final String version;

    public static class CharacteristicBuilder {
        private String type;
        private String version;
        private List<Param> params = new ArrayList<Param>();
        private List<Characteristic> characteristics = new ArrayList<Characteristic>();

        public CharacteristicBuilder() {
        }

        public CharacteristicBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public CharacteristicBuilder addCharacteristic(Characteristic characteristic) {
            this.characteristics.add(characteristic);
            return this;
        }

        public CharacteristicBuilder addParam(Param param) {
            // A param is kept only when XmlUtils.isBlank is false for both its name and its value,
            // so callers can pass optional config values and have them left out.
            if (!XmlUtils.isBlank(param.getName()) && !XmlUtils.isBlank(param.getValue())) {
                this.params.add(param);
            }
            return this;
        }

        public CharacteristicBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public Characteristic build() {
            return new Characteristic(this);
        }
    }

    @ElementList(inline = true, required = false)
    private final List<Param> params;

    @ElementList(inline = true, required = false)
    private final List<Characteristic> characteristics;

    private Characteristic(CharacteristicBuilder builder) {
        super();
        this.type = builder.type;
        this.version = builder.version;
        // Copying into new lists keeps a built characteristic unchanged if its builder is reused
        // afterwards.
        this.params = new ArrayList<Param>(builder.params);
        this.characteristics = new ArrayList<Characteristic>(builder.characteristics);
    }
}
