package records

/** The task result record, under the name that the JSON writer uses. */
typealias TaskResultData = results.TaskResult
