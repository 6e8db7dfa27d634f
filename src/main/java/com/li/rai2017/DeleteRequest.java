/*
 * Immutable bundle handed to FileDeleteTask, so that after deleting it knows which service and
 * cache URI to update and which path to report.
 */
package com.li.rai2017;

/** A cached file to delete, and the service whose cache records it. */
class DeleteRequest {

    final AudioCacheService service;
    final String audioUri;
    final String audioPath;

    DeleteRequest(AudioCacheService service, String audioUri, String audioPath) {
        this.service = service;
        this.audioUri = audioUri;
        this.audioPath = audioPath;
    }
}
