package app.messaging3

/** A candidate result; [Failed3] carries the thread item that failed. */
sealed interface CandidateResult
