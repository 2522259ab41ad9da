package be.torlenix.congres.tasks;

enum GoToModuleCheckResult {
    NEED_EXTERNAL_LOGIN, // external login needed
    NEED_LOCAL_LOGIN,    // login needed
    LOGGED_IN,           // no extra login required
    PUBLIC,
    ERROR;
}
