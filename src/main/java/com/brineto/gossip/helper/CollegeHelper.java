package com.brineto.gossip.helper;

/**
 * The college and department records of the college APIs (nearby, suggest, top list, departments).
 */
public class CollegeHelper {

    public static class College {
        public int collegeId;
        public String collegeName;
        /** Logo URL. */
        public String img;
    }

    public static class Department {
        public int departmentId;
        public String departmentName;
    }
}
