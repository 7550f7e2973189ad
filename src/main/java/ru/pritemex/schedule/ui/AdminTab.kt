package ru.pritemex.schedule.ui

// ─── Tabs ────────────────────────────────────────────────────────────────────

enum class AdminTab { Schedule, Substitutions, Manage }
