package com.ng.integrations.event.repo;

import com.ng.integrations.event.model.Events;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EventRepository extends JpaRepository<Events, Long> {

    Events findFirstByEventNameAndRefIdAndTransactionStatusOrderByIdDesc(String eventName, String refId, String transactionStatus);

    /**
     * The newest event of that name and refId still "inprogress", the one a later call completes,
     * or null.
     */
    default Events findCompletedTransaction(String eventName, String refId) {
        return findFirstByEventNameAndRefIdAndTransactionStatusOrderByIdDesc(eventName, refId, "inprogress");
    }
}
