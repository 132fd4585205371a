package com.evbevik.persistence

/**
 * A stored file larger than [FileBackendUtils.read] accepts.
 */
class FileTooBigException : Exception()
