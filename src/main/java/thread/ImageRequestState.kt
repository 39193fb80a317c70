package thread

import app.messaging3.ConversationItem

/** The composer's image request (the screen's activeLoadRequest): what the draft's image load is for. */
typealias ImageRequestState = ConversationItem
