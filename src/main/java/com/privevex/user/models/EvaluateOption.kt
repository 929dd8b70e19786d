package com.privevex.user.models

/** One rating tag offered for a trip (praise or complaint); isSelected is the user's pick. */
class EvaluateOption(val content: String?) {
    var isSelected = false
}
