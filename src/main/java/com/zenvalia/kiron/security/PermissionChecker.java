package com.zenvalia.kiron.security;

public interface PermissionChecker {

	/**
	 * Verifica se a classe pode ser invocada para o módulo indicado
	 */
	public boolean checkInvocationPermission(Class c, String moduleName);

}
