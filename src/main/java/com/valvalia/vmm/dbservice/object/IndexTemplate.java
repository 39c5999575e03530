/*
 * A template whose expansion returns null, so it adds no text.
 */
package com.valvalia.vmm.dbservice.object;

import com.valvalia.vmm.dbservice.template.Template;

public class IndexTemplate implements Template {
    
    public String expand() {
        
        return null;
    }
}
