package com.ralrero.telcoaio.android

// Grade from the MEDIAN latency increase (ping loaded minus idle):
// <5ms A+, <30 A, <60 B, <100 C, <200 D, else F.
// direction: 1 = download bloats the line, 2 = upload, null = even.
data class SpeedGrade(
    val increaseMs: Double,
    val grade: String,
    val direction: Int?
)
