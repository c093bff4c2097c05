/*
 * Carries the cost and benefit element lists that BusinessCase copies in when it resets all later
 * stages.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import fi.valnotia.ai.spring.json.annotation.Description;

import java.util.List;

public record CostsAndBenefits (
        @Description("Provide a mutually exclusive and collectively exhaustive list of costs here")
        List<Cost> costs ,
        @Description("Provide a mutually exclusive and collectively exhaustive list of benefits here")
        List<Benefit> benefits){
    }
