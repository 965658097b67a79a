/*
 * Models the root wap-provisioningdoc element, whose only content is an inline list of top-level
 * characteristics. ProvisioningDocBuilder collects them in call order, and build copies that list
 * into a new document.
 */
package com.lanrilor.admin.motorolamx.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "wap-provisioningdoc")
public class ProvisioningDoc {

    public static class ProvisioningDocBuilder {
        private List<Characteristic> characteristics = new ArrayList<Characteristic>();

        public ProvisioningDocBuilder() {
            super();
        }

        public ProvisioningDocBuilder addCharacteristic(Characteristic characteristic) {
            this.characteristics.add(characteristic);
            return this;
        }

        public ProvisioningDoc build() {
            return new ProvisioningDoc(this);
        }

    }

    @ElementList(inline = true, required = false)
    private final List<Characteristic> characteristics;

    private ProvisioningDoc(ProvisioningDocBuilder builder) {
        super();
        // The copy keeps a built document unchanged if its builder gets more characteristics
        // afterwards.
        this.characteristics = new ArrayList<Characteristic>(builder.characteristics);
    }

}
