package utils;

/**
 * The keys of the values the CLI stores in its properties file.
 */
public enum AppPropConst {
    USER_NAME("user.name"),
    USER_PASSWORD("user.password"),
    SERVER_IP("server.ip"),
    SEEVER_PORT("server.port"),
    PROJECT_NAME("project.name");

    private final String key;

    AppPropConst(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
