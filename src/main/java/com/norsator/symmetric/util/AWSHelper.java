package com.norsator.symmetric.util;

import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.List;

/**
 * The AWS regions the S3 settings offer, by name (e.g. "us-east-1"), from the AWS SDK.
 */
public class AWSHelper {

    public List<String> getRegions() {
        List<String> names = new ArrayList<String>();
        for (Regions region : Regions.values()) {
            names.add(region.getName());
        }
        return names;
    }

    public Regions fromName(String name) {
        return Regions.fromName(name);
    }
}
