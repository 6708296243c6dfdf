/*
 * Interface through which callers obtain a Project and dispose of the factory.
 */
package com.lorvatix.schb;

import com.lorvatix.schb.mvc.Project;

public interface ProjectFactory {

    Project getProject();

    void dispose();
}
