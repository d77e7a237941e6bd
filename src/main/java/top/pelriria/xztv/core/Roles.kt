/*
 * Per-role lookups: the playlist source URL each role fetches, the source choices and labels
 * shown, URL masking and a permission set. It also hashes passwords with PBKDF2 using a per-role
 * salt. builtinHash feeds the built-in password table through the same passwordHash path.
 */
package top.pelriria.xztv.core

/** 密码哈希、来源选择、权限。 */
object Roles {
    const val ADMIN_SOURCE_URL =
        "http://git.example/owner/lianjie/raw/branch/main/yuan.txt"
    const val ADMIN_LOCAL_SOURCE_URL =
        "http://git.example/owner/lianjie/raw/branch/main/bendiyuan.txt"
    const val NORMAL_SOURCE_URL =
        "http://git.example/owner/wailian/raw/branch/main/yuan.txt"

    const val PRODUCT = "XZTV"

    private const val SALT_ADMIN = "<ADMIN_SALT>"
    private const val SALT_NORMAL = "<NORMAL_SALT>"

    private val PASSWORDS = mapOf(
        Role.ADMIN to "<ADMIN_PASSWORD>",
        Role.NORMAL to "<NORMAL_PASSWORD>",
    )

    fun saltFor(role: Role): String = when (role) {
        Role.ADMIN -> SALT_ADMIN
        Role.NORMAL -> SALT_NORMAL
    }

    /**
     * The salt defaults to the role's own salt, and a caller may pass another. The same password
     * and salt always yield the same hex string.
     */
    fun passwordHash(role: Role, password: String, salt: String = saltFor(role)): String =
        Crypto.pbkdf2Hex(password, salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH)

    /**
     * getValue throws if a role has no entry in PASSWORDS; both roles have one.
     */
    fun builtinHash(role: Role): String = passwordHash(role, PASSWORDS.getValue(role))

    fun sourceUrl(role: Role): String = when (role) {
        Role.ADMIN -> ADMIN_SOURCE_URL
        Role.NORMAL -> NORMAL_SOURCE_URL
    }

    /**
     * Only an admin with localFirst gets the local source; NORMAL with localFirst=true still gets
     * NORMAL_SOURCE_URL.
     */
    fun resolveSourceUrl(role: Role, localFirst: Boolean): String =
        if (role == Role.ADMIN && localFirst) ADMIN_LOCAL_SOURCE_URL else sourceUrl(role)

    data class SourceOption(val label: String, val url: String, val local: Boolean)

    fun sourceOptions(role: Role): List<SourceOption> = when (role) {
        Role.ADMIN -> listOf(
            SourceOption(
                "主接口（外网组播）",
                ADMIN_SOURCE_URL,
                local = false,
            ),
            SourceOption(
                "本地接口（内网组播）",
                ADMIN_LOCAL_SOURCE_URL,
                local = true,
            ),
        )
        Role.NORMAL -> listOf(
            SourceOption("主接口（外网）", NORMAL_SOURCE_URL, local = false),
        )
    }

    fun displayName(role: Role): String = when (role) {
        Role.ADMIN -> "管理员模式"
        Role.NORMAL -> "普通模式"
    }

    /** 普通模式脱敏展示。 */
    fun maskUrl(role: Role, url: String): String =
        if (role == Role.NORMAL && url.contains("/lianjie/")) {
            "http://***/***/yuan.txt"
        } else {
            // Admin URLs, and normal URLs without a /lianjie/ segment, are returned unchanged.
            url
        }

    /**
     * Permissions is filled positionally: admin gets five true flags then false, normal the
     * reverse, each with its own source URL sixth.
     */
    fun permissions(role: Role): Permissions = when (role) {
        Role.ADMIN -> Permissions(
            true,
            true,
            true,
            true,
            true,
            ADMIN_SOURCE_URL,
            false,
        )
        Role.NORMAL -> Permissions(
            false,
            false,
            false,
            false,
            false,
            NORMAL_SOURCE_URL,
            true,
        )
    }

    /**
     * Changing this changes every hash passwordHash produces.
     */
    const val PBKDF2_ITERATIONS = 200_000
    private const val PBKDF2_KEY_LENGTH = 256
}
