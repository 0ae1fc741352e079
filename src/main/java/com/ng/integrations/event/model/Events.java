package com.ng.integrations.event.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One call to a provider: what was called, for whom, and how it ended. Times are epoch millis.
 */
@Data
@Entity
@Table(name = "events")
public class Events {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String eventName;
    private String refId;
    private String workItemId;
    private String provider;
    private String tenantId;
    private String type;
    private String transactionStatus;
    private Integer responseCode;
    private String url;
    private String errorMessage;
    private Long createdAt;
    private Long updatedAt;
}
