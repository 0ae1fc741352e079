/*
 * Stores the request and response text of one call as a req_res_log row linked to its event.
 */
package com.ng.integrations.event.utility;

import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.model.ReqResLog;
import com.ng.integrations.event.repo.ReqResLogRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReqResLogUtility {

    @Autowired
    private ReqResLogRepository repository;

    public void saveReqRes(Events event, String request, String response) {
        ReqResLog log = new ReqResLog();
        // The event must already be saved, because its generated id is copied here; an unsaved
        // event leaves eventId null.
        log.setEventId(event.getId());
        log.setRequest(request);
        log.setResponse(response);
        log.setCreatedAt(new Date().getTime());
        repository.save(log);
    }
}
