/*
 * Gives ComponentManager one component name: the LicenseActivity class.
 */
package com.alvatix.license;

import com.alvatix.titan.component.ComponentManager;

import java.util.Collections;
import java.util.List;

public class ComponentService extends ComponentManager {

  @Override
  protected List<String> getComponentNames() {
    // Immutable one-element list holding the fully qualified class name.
    return Collections.singletonList(LicenseActivity.class.getName());
  }
}
