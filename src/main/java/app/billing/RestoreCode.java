package app.billing;

/**
 * Explains why saved orders could not be used; null means they loaded cleanly.
 */
public enum RestoreCode {
    /**
     * Изменение идентификации устройства
     */
    CHANGED_DEVICE_ID,
    /**
     * Количество заказов не соответствует
     */
    BAD_FORMAT,
    /**
     * Файл отсутствует
     */
    NOT_FOUND,
    /**
     * Ошибка чтения файла
     */
    READ_ERROR,
    /**
     * Неправильный формат файла
     */
    FORMAT_ERROR,
    MANUAL,
    NEW_INSTALL,
    WRONG_STATE,
    CHECK

}
