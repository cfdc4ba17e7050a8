// Stand-in for the host engine's marker of its model objects (the beans screens edit).
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public interface IModelObject extends Serializable {

    Date getCreateTime();

    Date getLastUpdateTime();
}
