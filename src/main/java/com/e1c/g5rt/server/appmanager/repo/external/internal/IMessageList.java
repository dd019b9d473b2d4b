/*
 * Declares localized user-facing messages. Each method carries Russian template text in @RuString,
 * and Messages holds the instance that LocalizableFactory builds from this interface. The
 * placeholders {0}, {1} and {2} take the method's arguments in order.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

@Localizable
public interface IMessageList {
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@RuString("Не удаётся прочитать описание права приложения: {0}")
	String cannotReadPerm(String rule);

	@RuString("Не удаётся записать набор прав в JSON.")
	String cannotSerializeToJson();

	/**
	 * typeValue fills {0}, k fills {1} and v fills {2}, the last two being the key and the JSON
	 * text being checked.
	 */
	@RuString("Устанавливается некорректное право для приложения: неизвестный тип права {0}. Ключ: {1}. JSON: {2}")
	String unknownFsAccessType(String typeValue, String k, String v);

	@RuString("Устанавливается некорректное право для приложения: путь {0} не является путём на локальной файловой системе. Ключ: {1}. JSON: {2}")
	String unknownFsPath(String accessPath, String k, String v);

	@RuString("Устанавливается некорректное право HTTP для приложения: заполнены как белый, так и чёрный список. Ключ: {0}. JSON: {1}")
	String wrongHttpBothLists(String k, String v);

	@RuString("Устанавливается некорректное право SSH для приложения: заполнены как белый, так и чёрный список. Ключ: {0}. JSON: {1}")
	String wrongSshBothLists(String k, String v);

	@RuString("Недоступна база данных приложения.")
	String unavailableApplicationDb();

	/**
	 * The manager database's id comes first as {0}, and the id read from the application database
	 * comes second as {1}.
	 */
	@RuString("Данные в БД приложения не соответствуют данным в БД Менеджера Приложений. Идентификатор приложения в БД Менеджера Приложений = {0}, Идентификатор приложения в БД приложения = {1}")
	String appIdInconsistency(G5ApplicationId managerApplicationId, G5ApplicationId applicationId);
}
