package app.mms

data class Routing(val reason: FailureCause) : PreparationOutcome
