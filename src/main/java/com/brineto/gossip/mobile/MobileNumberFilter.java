package com.brineto.gossip.mobile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns contact phone numbers into plain 11-digit mainland mobile numbers for SMS invitations.
 */
public class MobileNumberFilter {

    /**
     * Strips spaces, dashes and a +86/0086/86 prefix, keeps only valid mobile numbers (1[3-9] and
     * 9 more digits), each once, in the given order.
     */
    public static List<String> normalize(String[] numbers) {
        Set<String> result = new LinkedHashSet<String>();
        if (numbers != null) {
            for (String n : numbers) {
                if (n == null) {
                    continue;
                }
                n = n.replaceAll("[\\s-]", "").replaceFirst("^(\\+86|0086|86)(?=1\\d{10}$)", "");
                if (n.matches("1[3-9]\\d{9}")) {
                    result.add(n);
                }
            }
        }
        return new ArrayList<String>(result);
    }
}
