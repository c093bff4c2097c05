package fi.valnotia.basics.spring.status.model;

import java.util.List;

/**
 * A component that reports its status.
 */
public interface Reportable {

    List<ComponentStatus> getStatus();
}
