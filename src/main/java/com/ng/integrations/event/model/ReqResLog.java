package com.ng.integrations.event.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The request and response texts of one call, against its event.
 */
@Data
@Entity
@Table(name = "req_res_log")
public class ReqResLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long eventId;
    private String request;
    private String response;
    private Long createdAt;
}
