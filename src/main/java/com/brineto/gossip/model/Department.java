/*
 * Read-only holder of a department's numeric id and name, exposed through getters only.
 */
package com.brineto.gossip.model;

/**
 * A department of a college.
 */
public class Department {

    private int departmentId;
    private String departmentName;

    public int getDepartmentId() {
        return departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }
}
