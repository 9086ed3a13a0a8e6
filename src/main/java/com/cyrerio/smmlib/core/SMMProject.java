package com.cyrerio.smmlib.core;

/**
 * Holds the project that SMM_Tool_App was set up with.
 */
public class SMMProject {
    private static ISMMProject sProject;

    public static void setProject(ISMMProject project) {
        sProject = project;
    }

    public static ISMMProject getProject() {
        return sProject;
    }
}
