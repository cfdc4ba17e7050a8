// Stand-in for the host engine's performance checks: told of the results as a check runs.
package org.norsator.symmetric.io.stage;

import java.util.List;

public interface PerfListener {

    void update(List<PerfResult> results, float percentComplete);
}
