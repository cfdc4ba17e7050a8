/*
 * Contract for applying one staged repair file to the target. load receives the file, a resource
 * for the next attempt and the attempt count, and the running applied and rejected totals are read
 * afterwards.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;

public interface IRepairLoader {
    public void load(ISymmetricEngine engine, CompareTableStatus status,
            ProcessInfo processInfo, IStagedResource resource,
            IStagedResource nextResource, int attemptCount) throws IOException;

    public int getAppliedCount();

    public int getRejectedCount();

}
