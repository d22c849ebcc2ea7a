/*
 * Prisma settings type; a plain UIVoidScenario that adds nothing.
 */
package ru.vallera.viki.core.scenarios.settings.prisma;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface PrismaSettingsScenario extends UIVoidScenario {
}
